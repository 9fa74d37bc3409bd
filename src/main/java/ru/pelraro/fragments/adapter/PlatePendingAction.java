/*
 * Defines the actions run when a user acts on a plate. Each subclass implements
 * performAction(activity, plate) and does one thing, such as requesting a permission, opening a
 * share, invite or store screen, starting the account-adding flow or launching a button of a
 * custom plate. Most actions extend ActionBase and call its empty body first. CustomPlateAction is
 * the most involved: it picks a button, may wait for an ad tracker and an advertising sync to
 * finish, and then lets ButtonLauncher choose between an explicit intent, a payload action and URL
 * navigation.
 */
package ru.pelraro.fragments.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.my.mail.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.mailapp.navigation.Navigator;
import ru.pelraro.mailapp.navigation.SegueCallback;
import ru.pelraro.mailapp.navigation.launch.ActivityNavigationContext;
import ru.pelraro.mailapp.navigation.launch.ContextNotifier;
import ru.pelraro.mailapp.navigation.launch.NavigationCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.DefaultUrlCommand;
import ru.pelraro.mailbox.cmd.server.SimpleConnectionFlags;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SimpleCallback;
import ru.pelraro.mailbox.content.SocialShareType;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.PlayMarketIntentCreator;
import ru.pelraro.mailbox.content.update.CustomPlateButtonAction;
import ru.pelraro.presentation.Plate;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorInfoBuilder;
import ru.pelraro.util.ErrorReporter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.UriUtils;
import ru.pelraro.utils.safeutils.ActivityResolver;

@LogConfig(logLevel = Level.D, logTag = "PlatePendingAction")
public abstract class PlatePendingAction {

    /**
     * Shared logger; DomainAccountAction writes its account-matching steps to it at debug level.
     */
    public static final Log LOG = Log.getLog(PlatePendingAction.class);

    /**
     * Does nothing when performed.
     */
    public static class NoopAction extends PlatePendingAction {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
        }

    }

    /**
     * Also does nothing; it is the base of SyncAdsAction, whose super call therefore has no
     * effect.
     */
    public static class EmptyAction extends PlatePendingAction {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
        }

    }

    /**
     * Asks for one permission through MailsFragment.PermissionRequester, always with request code
     * 0.
     */
    public static class PermissionAction extends PlatePendingAction {

        private final Permission permission;

        public PermissionAction(final Permission permission) {
            this.permission = permission;
        }

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            new MailsFragment.PermissionRequester(activity).request(permission, 0);
        }
    }

    public static class SyncAdsAction extends EmptyAction {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            // Builds a tracker from the plate's statistics, closes it and requests a sync, all in
            // one chain.
            CommonDataManager dataManager = CommonDataManager.from(activity);
            dataManager.getAdsManager().tracker(plate.getStatistics()).close().requestSync();
        }

    }

    /**
     * The activity is the host that actions start screens and dialogs from; the plate supplies
     * per-plate data such as tracking URL, domains or buttons.
     */
    public abstract void performAction(FragmentActivity activity, Plate plate);

    /**
     * Its performAction does nothing, so the super calls in its subclasses have no effect as
     * written.
     */
    abstract static class ActionBase extends PlatePendingAction {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
        }
    }

    public static class FacebookInviteAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            // The app link and the preview image both come from string resources.
            final AppInviteContent inviteContent = new AppInviteContent.Builder()
                    .setApplinkUrl(activity.getString(R.string.fb_invite_applink))
                    .setPreviewImageUrl(activity.getString(R.string.fb_invite_logo_url))
                    .build();
            AppInviteDialog.show(activity, inviteContent);
        }
    }

    public static class GoogleInviteAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            // Title, message, image and tracking id come from string resources, while the deep
            // link is a fixed URI.
            Intent inviteIntent = new AppInviteInvitation.IntentBuilder(
                    activity.getString(R.string.google_invite_dlg_title))
                    .setMessage(activity.getString(R.string.google_invite_dlg_msg))
                    .setDeepLink(Uri.parse("ru.pelraro.mailapp.SplashScreenActivity://login"))
                    .setCustomImage(Uri.parse(activity.getString(R.string.google_invite_logo_url)))
                    .setGoogleAnalyticsTrackingId(activity.getString(R.string.ga_trackingId))
                    .build();
            // Started for a result with the GOOGLE_SHARE code, so the outcome arrives in the
            // activity's onActivityResult under that code.
            activity.startActivityForResult(inviteIntent, RequestCode.GOOGLE_SHARE.id());
        }
    }

    public static class ShareTextAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            final String url;
            // The plate's tracking URL takes priority; the resource link is used only when it is
            // null, not when it is empty.
            if (plate.getTrackingUrl() != null) {
                url = plate.getTrackingUrl();
            } else {
                url = activity.getString(R.string.intent_share_link_url);
            }
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.intent_share_msg_text, url));
            sendIntent.setType("text/plain");
            // Limits the send intent to the package of the plate's social share type, then wraps
            // it in a chooser titled from a string resource.
            sendIntent.setPackage(SocialShareType.create(plate.getSocialShareType()).getPkg());
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.intent_share_button_ok)));
        }
    }

    public static class PlayMarketAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            // Calls BaseSettingsActivity.onRateAppClicked first, then opens the intent that
            // PlayMarketIntentCreator builds for the package name stored in resources.
            BaseSettingsActivity.onRateAppClicked(activity);
            String packageName = activity.getString(R.string.package_name);
            PlayMarketIntentCreator intentCreator = new PlayMarketIntentCreator(activity);
            activity.startActivity(intentCreator.createIntentFromPackage(packageName));
        }
    }

    public static class AddAccountAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            addAccount(activity);
        }

        /**
         * The login is prefilled only when DeviceAccounts.getGoogleAccounts returns exactly one
         * account; with none or several, the bundle carries no login. The OAuth type and the
         * Google service are always set.
         */
        private void addAccount(FragmentActivity activity) {
            final Bundle extras = new Bundle();
            Set<String> accounts = DeviceAccounts.getGoogleAccounts(activity);

            if (accounts.size() == 1) {
                extras.putString("add_account_login", accounts.iterator().next());
                extras.putBoolean("is_login_existing_account", false);
            }
            extras.putString("mailru_accountType", Authenticator.Type.OAUTH.toString());
            extras.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.GOOGLE.getService());

            ((MailApplication) activity.getApplicationContext()).getAccountManagerWrapper().addAccount("com.my.mail", "ru.pelraro", null,
                    extras, activity, null, null);
        }
    }

    public static class ThreadSettingsAction extends ActionBase {
        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            // Hands only the application context to ThreadPreferenceActivity.handleThreadPlate;
            // the plate is not used.
            ThreadPreferenceActivity.handleThreadPlate(activity.getApplicationContext());
        }
    }

    public static class DomainAccountAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            addDomainAccount(activity, plate);
        }

        /**
         * The extras can be null when several device accounts match, and they are passed on as
         * they are.
         */
        private void addDomainAccount(final FragmentActivity activity, final Plate plate) {
            final Bundle extras = buildAccountBundle(activity, plate.getDomains());

            ((MailApplication) activity.getApplicationContext()).getAccountManagerWrapper()
                    .addAccount("com.my.mail", "ru.pelraro", null, extras, activity, null, null);
        }

        private Bundle buildAccountBundle(final Context context, final List<String> domains) {
            LOG.d("domains : " + Arrays.toString(domains.toArray()));
            Bundle extras = null;
            final Set<String> freeEmailAccounts = DeviceAccounts.getFreeEmailAccounts(context);
            LOG.d("freeEmailAccounts : " + Arrays.toString(freeEmailAccounts.toArray()));

            // Filters a copy, because CollectionUtils.filter removes non-matching elements in
            // place.
            final Set<String> filtered = new HashSet<>(freeEmailAccounts);
            CollectionUtils.filter(filtered, new EmailDomainPredicate(new HashSet<>(domains)));
            LOG.d("filtered : " + Arrays.toString(filtered.toArray()));

            boolean isMainCriteria = filtered.size() == 1;
            LOG.d("main criteria is ok : " + isMainCriteria);

            if (isMainCriteria) {
                extras = new Bundle();
                final String account = filtered.iterator().next();
                extras.putString("add_account_login", account);
                extras.putBoolean("is_login_existing_account", false);
                // The account type is resolved from the address together with the configured
                // getNewLoginSuppressedOauth value.
                extras.putString("mailru_accountType",
                        Authenticator.resolveType(account, null,
                                ConfigurationRepository.from(context).getConfiguration().getNewLoginSuppressedOauth()).toString());
                extras.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.fromAccount(account).getService());
                LOG.d("Bundle : " + extras);
                return extras;
            } else {
                if (filtered.size() == 0) {
                    extras = new Bundle();
                    extras.putBoolean("skip_service_chooser", true);
                    extras.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                    extras.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.OTHER.getService());
                    LOG.d("Bundle : " + extras);
                    return extras;
                }
            }
            // Reached only with two or more matches, so extras is still null here.
            LOG.d("Bundle : " + extras);
            return extras;
        }

        /**
         * Keeps an account when its domain is listed, or when the domain set is empty.
         */
        private static class EmailDomainPredicate implements Predicate {

            private Set<String> domains;

            @Override
            public boolean evaluate(final Object object) {
                return matchDomain((String) object);
            }

            public EmailDomainPredicate(final HashSet<String> domains) {
                this.domains = domains;
            }

            public boolean matchDomain(final String account) {
                final String[] split = account.split("@");
                final String domain = split[split.length - 1];
                return domains.contains(domain) || domains.isEmpty();
            }
        }
    }

    public static class TestingAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            openTestingLink(activity);
        }

        /**
         * Opens the Google Play testing page for this app's own package name in a custom tab.
         */
        private void openTestingLink(FragmentActivity activity) {
            CustomTabLauncher.create("https://play.google.com/apps/testing/" + activity.getPackageName()).open(activity);
        }
    }

    public static class FeedbackAction extends ActionBase {

        @Override
        public void performAction(final FragmentActivity activity, final Plate plate) {
            super.performAction(activity, plate);
            // The action comes from a string resource and carries the default category. No package
            // is set, so the system resolves which activity receives it.
            activity.startActivity(new Intent(activity.getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT));
        }

    }

    /**
     * Runs one button of a custom plate, chosen by its index in the plate's button list.
     */
    public static class CustomPlateAction extends PlatePendingAction {

        private int buttonIndex;

        public CustomPlateAction(int buttonIndex) {
            this.buttonIndex = buttonIndex;
        }

        @Override
        public void performAction(FragmentActivity activity, Plate plate) {
            // Nothing happens when the plate has no custom info or too few buttons.
            CustomPlateInfo.Button button = findButton(plate);
            if (button != null) {
                boolean appendParams = plate.shouldAppendGetParams();
                ButtonLauncher launcher = new ButtonLauncher(activity, plate, button, appendParams);
                // Without statistics, the button launches at once through the activity. With
                // statistics, the launch waits for the tracker to open and for a following
                // advertising sync, and then goes through a ContextNotifier on the application
                // context.
                if (plate.getStatistics().isEmpty()) {
                    launcher.setCommand(new ActivityNavigationContext(activity));
                    launcher.launch();
                } else {
                    launcher.setCommand(new ContextNotifier(activity.getApplicationContext()));
                    CommonDataManager dataManager = CommonDataManager.from(activity);
                    dataManager.getAdsManager().tracker(plate.getStatistics())
                            .withCompleteListener(new AdsSyncCallback(activity.getApplicationContext(), launcher))
                            .open();
                }
            }
        }

        /**
         * Returns null when the info is missing or the index is not below the button count, for
         * example index 2 with two buttons.
         */
        @Nullable
        private CustomPlateInfo.Button findButton(Plate plate) {
            CustomPlateInfo customPlateInfo = plate.getCustomPlateInfo();
            if (customPlateInfo != null && customPlateInfo.getButtons().size() > buttonIndex) {
                return customPlateInfo.getButtons().get(buttonIndex);
            }
            return null;
        }

        /**
         * Chains two completions: when the tracker finishes it starts an advertising sync, and
         * when that sync completes it launches the button. The launch happens only if both
         * completions are delivered.
         */
        private static class AdsSyncCallback extends SimpleCallback {

            private final Context context;
            private final ButtonLauncher launcher;

            @Override
            protected Object getCallHandler() {
                return createCompleteListener();
            }

            public AdsSyncCallback(Context context, ButtonLauncher launcher) {
                this.context = context;
                this.launcher = launcher;
            }

            protected DataManager.OnCompleteListener createCompleteListener() {
                return new DataManager.OnCompleteListener() {
                    @Override
                    public void onCompleted() {
                        // The nested callback is needed because syncAdvertising reports its
                        // completion through a SimpleCallback of its own.
                        CommonDataManager.from(context).syncAdvertising(new SimpleCallback() {
                            @Override
                            protected Object getCallHandler() {
                                return createCompleteListener();
                            }

                            protected DataManager.OnCompleteListener createCompleteListener() {
                                return new DataManager.OnCompleteListener() {
                                    @Override
                                    public void onCompleted() {
                                        launcher.launch();
                                    }
                                };
                            }
                        });
                    }
                };
            }
        }

        /**
         * Turns a button's payload into one launch, holding the activity, the application context
         * and the optional navigation command used to start screens.
         */
        private static class ButtonLauncher {

            @NonNull
            private final FragmentActivity activity;
            @NonNull
            private final Plate plate;
            @NonNull
            private final Context context;
            @NonNull
            private final CustomPlateInfo.Button button;
            @Nullable
            private NavigationCommand command;
            private final boolean appendGetParams;

            ButtonLauncher(@NonNull FragmentActivity activity, @NonNull Plate plate, @NonNull CustomPlateInfo.Button button, boolean appendGetParams) {
                this.activity = activity;
                this.plate = plate;
                this.button = button;
                this.appendGetParams = appendGetParams;
                this.context = activity.getApplicationContext();
            }

            void setCommand(@Nullable NavigationCommand command) {
                this.command = command;
            }

            /**
             * Without a command, nothing happens. An intent built from the payload wins; failing
             * that, a payload action runs; failing that, the payload URL goes to the Navigator,
             * and the result is observed on the main thread through the command.
             */
            void launch() {
                Intent intent = buildIntent();
                if (command != null) {
                    if (intent != null) {
                        dispatchIntent(intent);
                    } else if (hasPayloadAction()) {
                        getPayloadAction().execute(plate, activity);
                    } else {
                        final Navigator navigator = Locator.from(context).locate(Navigator.class);
                        navigator.navigate(buildUrl()).observe(ThreadSchedulers.mainThread(), new SegueCallback(command));
                    }
                }
            }

            private void dispatchIntent(Intent intent) {
                // Starts the intent only when some activity resolves it, because startActivity
                // throws ActivityNotFoundException otherwise. Without a match, it reports a
                // plate_intent error carrying the intent text.
                if (command != null && canHandleIntent(intent)) {
                    command.startActivity(intent);
                } else {
                    ErrorReporter.from(context, "plate_intent").report("Wrong plate intent", ErrorInfoBuilder.text(intent.toString()));
                }
            }

            private boolean canHandleIntent(Intent intent) {
                // A failed query yields the empty default, which counts as not handleable.
                List<ResolveInfo> infos = ActivityResolver.from(context).queryIntentActivities(intent, 0)
                        .withDefault(Collections.<ResolveInfo>emptyList()).call();
                return !infos.isEmpty();
            }

            private boolean hasPayloadAction() {
                return getPayloadAction() != null;
            }

            private CustomPlateButtonAction getPayloadAction() {
                return button.getPayload().getAction();
            }

            /**
             * Tracking parameters are added only when the plate asked for GET params.
             */
            private String buildUrl() {
                Uri uri = Uri.parse(button.getPayload().getUrl());
                if (appendGetParams) {
                    uri = appendTrackingParams(uri, context);
                }
                return uri.toString();
            }

            /**
             * Returns null when the payload has no intent info. Each optional field is applied
             * only when it is non-empty. A component class given without a package gets the same
             * fixed package that is passed to addAccount above.
             */
            @Nullable
            private Intent buildIntent() {
                Intent result = null;
                CustomPlateInfo.ButtonPayload.IntentInfo intentInfo = button.getPayload().getIntentInfo();
                if (intentInfo != null) {
                    result = new Intent(intentInfo.getAction());
                    if (!TextUtils.isEmpty(intentInfo.getUri())) {
                        Uri uri = Uri.parse(intentInfo.getUri());
                        if (appendGetParams) {
                            uri = appendTrackingParams(uri, context);
                        }
                        result.setData(uri);
                    }
                    if (!TextUtils.isEmpty(intentInfo.getCategory())) {
                        result.addCategory(intentInfo.getCategory());
                    }
                    if (!TextUtils.isEmpty(intentInfo.getType())) {
                        result.setType(intentInfo.getType());
                    }
                    if (!TextUtils.isEmpty(intentInfo.getComponentClassName())) {
                        final String pkg;
                        if (TextUtils.isEmpty(intentInfo.getComponentPackage())) {
                            pkg = "com.my.mail";
                        } else {
                            pkg = intentInfo.getComponentPackage();
                        }
                        ComponentName componentName = new ComponentName(pkg, intentInfo.getComponentClassName());
                        result.setComponent(componentName);
                    }
                    // Each extra is added as a String under its map key.
                    if (intentInfo.getExtras().size() > 0) {
                        for (Map.Entry<String, String> extra : intentInfo.getExtras().entrySet()) {
                            result.putExtra(extra.getKey(), extra.getValue());
                        }
                    }
                }
                return result;
            }

            /**
             * The DefaultUrlCommand is built only to write its platform parameters into an empty
             * builder, whose query is then passed with the given URI to
             * UriUtils.appendQueryParameters.
             */
            private Uri appendTrackingParams(Uri uri, Context context) {
                final DefaultUrlCommand command = new DefaultUrlCommand(context, "track_adv", new SimpleConnectionFlags(false, false, true));
                Uri.Builder builder = new Uri.Builder();
                command.getPlatformSpecificParams(builder);
                return UriUtils.appendQueryParameters(uri, builder.build());
            }
        }
    }
}
