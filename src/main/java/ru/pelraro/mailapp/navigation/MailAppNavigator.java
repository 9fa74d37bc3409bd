/*
 * Routes a tapped url to the first of a fixed, ordered list of segues that accepts it. navigate
 * wraps the url in FindSegueCommand and runs it on the executor registry the navigator was given.
 * The command first unwraps clicker redirect links when clicker settings are on and logs
 * fines-link analytics. It then asks each segue in order and stops at the first non-null result.
 * If no segue accepts the url, a UrlNavigationResult for the normalized url is returned. The
 * command uses the navigator's context and segue list, and the clicker settings read when the
 * command is built.
 */
package ru.pelraro.mailapp.navigation;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailapp.navigation.result.UrlNavigationResult;
import ru.pelraro.mailapp.navigation.segue.AccountSegue;
import ru.pelraro.mailapp.navigation.segue.ComposeSegue;
import ru.pelraro.mailapp.navigation.segue.FolderSegue;
import ru.pelraro.mailapp.navigation.segue.MapSegue;
import ru.pelraro.mailapp.navigation.segue.MarketSegue;
import ru.pelraro.mailapp.navigation.segue.PhoneSegue;
import ru.pelraro.mailapp.navigation.segue.ReadViewSegue;
import ru.pelraro.mailapp.navigation.segue.SchemeSegue;
import ru.pelraro.mailapp.navigation.segue.Segue;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.content.Configuration;

public class MailAppNavigator implements Navigator {

    @NonNull
    private Context context;
    @NonNull
    private final CommandExecutors commandExecutor;
    @NonNull
    private final List<Segue> segues;

    public MailAppNavigator(@NonNull Context context, @NonNull CommandExecutors commandExecutor) {
        this.context = context;
        this.commandExecutor = commandExecutor;
        // The segue list is built once and made unmodifiable, so every navigation sees the same
        // order.
        this.segues = createSegues(context);
    }

    private List<Segue> createSegues(@NonNull Context context) {
        List<Segue> segues = new ArrayList<>();
        // List order is priority order: ReadViewSegue is asked first and FolderSegue last, and the
        // first segue that returns a result wins.
        segues.add(new ReadViewSegue(context));
        segues.add(new ComposeSegue(context));
        segues.add(new AccountSegue(context));
        segues.add(new MarketSegue(context));
        segues.add(new SchemeSegue(context, "ftp"));
        segues.add(new SchemeSegue(context, "ftps"));
        segues.add(new SchemeSegue(context, "sftp"));
        segues.add(new PhoneSegue(context));
        segues.add(new MapSegue(context));
        segues.add(new FolderSegue(context));
        return Collections.unmodifiableList(segues);
    }

    @Override
    public CommandFuture<NavigationResult> navigate(@NonNull String url) {
        // A new command is built per call, so each navigation reads the current clicker
        // configuration.
        return new FindSegueCommand(url).execute(commandExecutor);
    }

    @Keep
    public Context getContext() {
        return context;
    }

    /**
     * Command whose parameter is the raw url and whose result is the first matching segue's
     * result; a url no segue takes goes to the custom tab launcher, which tells the user when no
     * app opens it.
     */
    private class FindSegueCommand extends Command<String, NavigationResult> {

        private Configuration.ClickerSettings clickerSettings;

        public FindSegueCommand(@NonNull String url) {
            super(url);
            // Settings are captured at construction and reused for both url normalization and the
            // analytics check during that run.
            clickerSettings = ConfigurationRepository.from(MailAppNavigator.this.context).getConfiguration().getClickerSettings();
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors registry) {
            // The command always runs on the single executor registered under the name "IPC",
            // whatever registry it is given.
            return registry.getSingleCommandExecutor("IPC");
        }

        @Override
        @Nullable
        protected NavigationResult onExecute(CommandExecutors executor) {
            return findSegue(executor);
        }

        @Nullable
        protected NavigationResult findSegue(CommandExecutors executor) {
            // Segues receive the normalized url, while getParams() still holds the raw one for the
            // clicker comparison below.
            final String url = normalizeUrl(getParams());
            sendFinesAnalytics(url);
            NavigationResult result = null;
            for (Segue segue : segues) {
                result = segue.navigate(url);
                if (result != null) {
                    if (clickerSettings.isEnabled()) {
                        // The clicker flag is true when normalization changed the url. The second
                        // flag is true only when ReadViewSegue matched.
                        sendReadViewAnalytics(!TextUtils.equals(url, getParams()), segue instanceof ReadViewSegue);
                    }
                    break;
                }
            }
            // Never null: when no segue matches, the normalized url is wrapped in a
            // UrlNavigationResult.
            return result != null ? result : new UrlNavigationResult(url);
        }

        @Analytics
        private void sendFinesAnalytics(String url) {
            final Context context = MailAppNavigator.this.getContext();
            final Map<String, String> params = new LinkedHashMap<>();
            // The fee payments link string from resources is the marker a url must contain to
            // count as a fines click.
            final LinkClickEvaluator evaluator = new LinkClickEvaluator(getFeesLink());
            params.put("Action", String.valueOf(evaluator.matchUrl(url)));
            boolean unmatched = evaluator.isUnmatched();
            // The event is sent only for a matching url and only when the context is not
            // AnalyticsAware.
            if (!(context instanceof AnalyticsAware) && !unmatched) {
                AnalyticsTracker.from(context).logEvent("FinesURLIdSig_Action",
                        params);
            }
        }

        @Keep
        private String getFeesLink(){
            return MailAppNavigator.this.getContext().getString(R.string.fee_payments_link);
        }

        // Unwraps a clicker link into the url it points to, defaulting to http when it has no scheme
        private String normalizeUrl(String url) {
            // The whole url must match the configured regex; a partial match leaves the url
            // unchanged.
            if (clickerSettings.isEnabled() && Pattern.compile(clickerSettings.getLinksUrl()).matcher(url).matches()) {
                final Uri parsed = Uri.parse(url);
                // The target is read from the url query parameter; a clicker link without it is
                // returned as is.
                final String link = parsed.getQueryParameter("url");
                if (link == null) {
                    return url;
                }
                final String scheme = Uri.parse(link).getScheme();
                // A link without a scheme is prefixed with the http scheme.
                return TextUtils.isEmpty(scheme) ? "http://" + link : link;
            }
            return url;
        }
    }

    @Analytics
    private void sendReadViewAnalytics(boolean clicker, boolean trusted) {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("clicker", String.valueOf(clicker));
        params.put("trusted", String.valueOf(trusted));
        if (!(context instanceof AnalyticsAware))
            AnalyticsTracker.from(context).logEvent("ReadViewOpenURL_Action", params);
    }

    /**
     * Reports "click" for a url that contains the marker plus both "sig=" and "id=", and null for
     * any other url.
     */
    static class LinkClickEvaluator implements AnalyticsEvaluator {

        private boolean unmatched;
        private final String marker;

        LinkClickEvaluator(String marker) {
            this.marker = marker;
        }

        @Override
        public String evaluate(Object value) {
            return matchUrl((String) value);
        }

        /**
         * Example: with marker M, a url containing M, "id=7" and "sig=ab" gives "click"; dropping
         * "sig=" gives null.
         */
        public String matchUrl(String url) {
            if (url.contains(marker) && url.contains("sig=") && url.contains("id=")) {
                return "click";
            }
            // The flag is set and never cleared, so after one miss the instance stays unmatched
            // even if a later url matches.
            unmatched = true;
            return null;
        }

        public boolean isUnmatched() {
            return unmatched;
        }
    }

}
