/*
 * Presents a WebView-based screen. On onResume it builds an intercepting client with a
 * CloseHandler and registers itself for page-finished events. It then configures the WebView
 * through WebViewInteractor and opens the given URL with platform query parameters appended. Page
 * loads update the title and loading indicator through LoginScreenListener, and an intercepted
 * close URL reports failure. The mailbox browser session is set up on resume for the named account
 * and on pause for the current profile. Analytics events fire when the URL matches the clean
 * master URL or the add documents URL.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.StubContext;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.webview.handlers.CloseHandler;
import ru.pelraro.mailbox.cmd.server.PlatformParamsProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.UriUtils;

public class LoginPresenter implements LoginScreen, CloseHandler.CloseCallback, ListeningWebViewClient.PageFinishedListener {
    private final Context context;
    private final WebViewInteractor webViewInteractor;
    private final LoginScreenListener listener;
    private final String accountName;
    private final String url;

    public LoginPresenter(Context context, WebViewInteractor webViewInteractor, LoginScreenListener listener, String accountName, String url) {
        this.context = context;
        this.webViewInteractor = webViewInteractor;
        this.listener = listener;
        this.accountName = accountName;
        this.url = url;
    }

    /**
     * Returns the constructor's context. The analytics methods below read it and skip sending when
     * it is a StubContext.
     */
    protected Context onDone() {
        return context;
    }

    protected String getAccountName() {
        return accountName;
    }

    protected WebViewInteractor getWebViewInteractor() {
        return webViewInteractor;
    }

    @Override
    public void onResume() {
        // The client and listener are set before openUrl so the first load already goes through
        // the interceptors. buildUserAgent reads the current value through getUrl before
        // setUserAgent replaces it.
        final InterceptingWebViewClient interceptingWebViewClient = createWebViewClient(createUrlHandlers());
        interceptingWebViewClient.addListener(this);
        webViewInteractor.setWebViewClient(interceptingWebViewClient);
        webViewInteractor.reload();
        // If the account has no valid profile, this shows the account name and turns loading off.
        // Loading is switched back on at the end of this method anyway.
        onReceiptClicked();
        webViewInteractor.setMixedContentMode(WebViewInteractor.MixedContentMode.COMPATIBILITY_MODE);
        webViewInteractor.setUserAgent(buildUserAgent());
        webViewInteractor.openUrl(appendPlatformParams(Uri.parse(url)).toString());
        handleLoadedUrl(url);
        listener.setLoading(true);
    }

    /**
     * Subclasses may add handlers here. Their order sets their priority in
     * InterceptingWebViewClient.
     */
    protected List<UrlHandler> createUrlHandlers() {
        List<UrlHandler> interceptors = new ArrayList<>();
        interceptors.add(new CloseHandler(this));
        return interceptors;
    }

    @NonNull
    protected InterceptingWebViewClient createWebViewClient(List<UrlHandler> interceptors) {
        return new InterceptingWebViewClient(interceptors);
    }

    /**
     * The browser session is set up only when a profile exists for accountName and is valid
     * against the account manager wrapper.
     */
    private void onReceiptClicked() {
        CommonDataManager dataManager = CommonDataManager.from(context);
        MailboxProfile mailboxProfile = dataManager.getAccount(accountName);
        AccountManagerWrapper authenticator = Authenticator.getAccountManagerWrapper(context);
        if (mailboxProfile != null && mailboxProfile.isValid(authenticator)) {
            mailboxProfile.setUpSessionInBrowser(context);
        } else {
            listener.showUrl(accountName);
            listener.setLoading(false);
        }
    }

    private String buildUserAgent() {
        // Appends an app marker to the existing agent. For example, agent "UA" with app_version
        // "V" gives "UA MRMAILAPP/android/V".
        return String.format("%s MRMAILAPP/android/%s", webViewInteractor.getUrl(), context.getString(R.string.app_version));
    }

    /**
     * Platform parameters are written into an empty builder, then its query is merged into the
     * given URL by UriUtils.
     */
    protected Uri appendPlatformParams(Uri url) {
        Uri.Builder builder = new Uri.Builder();
        new PlatformParamsProvider(context).getPlatformSpecificParams(builder);
        return UriUtils.appendQueryParameters(url, builder.build());
    }

    private void handleLoadedUrl(String url) {
        // A null or empty URL logs nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The clean master URL matches anywhere in the URL, but the add documents URL only as a
        // prefix. Both events can fire for one URL.
        if (url.contains(ConfigurationRepository.from(context).getConfiguration().getCleanMasterUrl())) {
            logCleanMasterAction();
        }
        if (url.startsWith(context.getString(R.string.add_documents_url))) {
            logAddDocumentAction();
        }
    }

    @Analytics
    private void logAddDocumentAction() {
        Context context = onDone();
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", "AddDocument");
        // A StubContext means no real context is available, so the event is dropped.
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("FinePayments_Action", parameters);
        }
    }


    @Analytics
    private void logCleanMasterAction() {
        Context context = onDone();
        Map<String, String> parameters = new LinkedHashMap<>();
        // Sent with an empty parameter map.
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("Settings_CleanMaster_Action", parameters);
        }
    }

    @Override
    public void onPageLoaded(String url) {
        String userAgent = webViewInteractor.getUserAgent();
        // A null or empty title falls back to the app_label_mail string.
        listener.showTitle(TextUtils.isEmpty(userAgent) ? context.getString(R.string.app_label_mail) : userAgent);
        listener.setLoading(false);
    }

    @Override
    public void onClose() {
        // Called by CloseHandler when it intercepts its URL, and reported to the view as a
        // failure.
        listener.onFailure();
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onPause() {
        // Uses the current mailbox context's profile, not the profile looked up by accountName.
        CommonDataManager.from(context).getMailboxContext().getProfile().setUpSessionInBrowser(context);
    }
}
