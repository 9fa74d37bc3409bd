/*
 * Runs the account login screen. It picks the first screen from the launching intent's extras,
 * swaps login fragments into one container, and turns messages from those fragments into new
 * screens or auth flows. Subclasses supply the concrete fragments through the abstract factory
 * methods. Account extras are copied into the first login fragment and then blanked on the intent,
 * and serviceType records the last service shown so it can be attached to a successful auth
 * result. Activity results either finish with RESULT_OK, schedule a chooser reset for onResume, or
 * are passed to the suggest fragment or the current fragment.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.webview.AuthWebViewFragment;
import ru.pelraro.auth.webview.NativeLoginFragment;
import ru.pelraro.auth.webview.OAuthWebViewFragment;
import ru.pelraro.auth.webview.OtherAuthWebViewFragment;
import ru.pelraro.auth.webview.UrlWebViewFragment;
import ru.pelraro.auth.webview.WebViewFragment;
import ru.pelraro.auth.webview.WebViewParams;
import ru.pelraro.registration.ui.DoregistrationFragment;
import com.my.mail.R;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "EmailServiceChooserActivity", logLevel = Level.D)
public abstract class LoginActivity extends BaseAuthActivity implements LoginSuggestFragment.LoginSuggestListener,
    LoginSuggestFragment.LoginSuggestCallback, AuthScreenCallback, AuthDelegateCallback, BaseAccountFragment.ResultListener {

    private final static Log log = Log.getLog(LoginActivity.class);
    /**
     * False only while popAllBackStack is unwinding the back stack, and reported through
     * isTransactionAllowed during that time.
     */
    private boolean transactionAllowed = true;
    /**
     * Set by onActivityResult for request 192 with result 2 and consumed once in onResume, which
     * clears it before resetting the chooser.
     */
    private boolean needsServiceChooserReset;
    /**
     * Service type last passed to showLoginFragment. It stays null until a login fragment is shown
     * that way, and onAuthSucceeded copies it into the auth result.
     */
    private String serviceType;

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActionBar();
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragments, so starting the flow again would stack a second set of screens.
        if (savedInstanceState == null) {
            startLoginFlow();
        }
        // Runs on every creation, recreation included.
        sendAnalytics();
    }

    protected void startLoginFlow() {
        // The chooser is committed synchronously first, so handleIntent can then replace it with a
        // login screen in the same container.
        showInitialScreen();
        handleIntent(getIntent());
    }

    public void showInitialScreen() {
        // When skip_service_chooser is true, neither the chooser nor the suggest fragment is
        // added, and the container stays empty unless handleIntent picks a login screen.
        if (!getIntent().getBooleanExtra("skip_service_chooser", false)) {
            showServiceChooser();
            addLoginSuggestFragment();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Stored so later getIntent reads, in showLoginFragment and clearPendingExtras, see this
        // intent's extras.
        setIntent(intent);
        final String emailServiceType = intent.getStringExtra("EMAIL_SERVICE_TYPE");
        final String accountType = intent.getStringExtra("mailru_accountType");
        final String accountLogin = intent.getStringExtra("add_account_login");
        final boolean registerNewMycomAccount = intent.getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false);
        final boolean skipServiceChooser = intent.getBooleanExtra("skip_service_chooser", false);
        // Branch order decides the screen, and the MyCom case wins over all others. Example: type
        // "LOGIN_TO_OTHER_DOMAIN" with add_account_login "a@b" and a non-OAuth account type falls
        // to the second branch and calls loginWithServiceType without a back stack entry.
        if ("LOGIN_TO_MYCOM_DOMAIN".equals(emailServiceType) || registerNewMycomAccount) {
            loginMycom();
        } else if (!TextUtils.isEmpty(emailServiceType) && (!TextUtils.isEmpty(accountLogin) || skipServiceChooser)) {
            if (isOAuthType(accountType)) {
                startWebView(accountType, accountLogin);
            } else {
                // False adds no back stack entry, so toolbar back finishes the activity rather
                // than popping to the chooser.
                loginWithServiceType(emailServiceType, false);
            }
        } else if (!TextUtils.isEmpty(accountType)) {
            // Only an account type is known, so the generic other-domain screen is shown.
            loginWithServiceType("LOGIN_TO_OTHER_DOMAIN", false);
        } else {
            // Nothing usable was passed, so stale account extras are blanked before any later
            // showLoginFragment reads them.
            clearPendingExtras();
        }
    }

    private boolean isOAuthType(String accountType) {
        // Compares each enum's toString with the extra; a null accountType matches none and yields
        // false.
        return Authenticator.Type.OUTLOOK_OAUTH.toString().equals(accountType) ||
                Authenticator.Type.YAHOO_OAUTH.toString().equals(accountType) ||
                Authenticator.Type.YANDEX_OAUTH.toString().equals(accountType);
    }

    @Override
    @Analytics
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendAnalytics();
    }

    private void sendAnalytics() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Tracks "Login_View" with an empty map only when the concrete subclass does not implement
        // AnalyticsAware.
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).trackEvent("Login_View", map);
        }
    }

    boolean hasGoogleAccounts() {
        Account[] accounts = Authenticator.getAccountManagerWrapper(getApplicationContext()).getAccountsByType("com.google");
        // A null array and an empty one both count as no Google account on the device.
        return accounts != null && accounts.length > 0;
    }

    /**
     * Overridable hook around the package-private check; loginGoogle goes through it.
     */
    protected boolean hasGoogleAccount() {
        return hasGoogleAccounts();
    }

    public void loginWithService(EmailServiceResources.MailServiceResources service) {
        // The domain checks run before the enum switch, so a service matching Microsoft, Yahoo or
        // Yandex never reaches the MYCOM or GOOGLE cases. The default case passes true, so back
        // returns to the chooser.
        if (service.isMicrosoftDomain(this)) {
            loginMicrosoft(service);
        } else if (service.isYahooDomain()) {
            loginYahoo();
        } else if (service.isYandexDomain()) {
            loginYandex();
        } else {
            switch (service) {
                case MYCOM:
                    loginMycom();
                    break;
                case GOOGLE:
                    loginGoogle();
                    break;
                default:
                    loginWithServiceType(service.getService(), true);
                    break;
            }
        }
    }

    protected void loginMicrosoft(EmailServiceResources.MailServiceResources service) {
        log.d("loginMicrosoft()");
        Fragment fragment = createMicrosoftFragment();
        showLoginFragment(fragment, service.getService(), true);
    }

    protected void loginYahoo() {
        log.d("loginYahoo()");
        // Yahoo and Yandex show no fragment here and start authentication directly with two null
        // arguments.
        startAuthenticate(null, null, Authenticator.Type.YAHOO_OAUTH);
    }

    protected void loginYandex() {
        log.d("loginYandex()");
        startAuthenticate(null, null, Authenticator.Type.YANDEX_OAUTH);
    }

    protected void loginMycom() {
        final Fragment fragment = createMycomFragment();
        showLoginFragment(fragment, "LOGIN_TO_MYCOM_DOMAIN", true);
    }

    protected void loginWithServiceType(String serviceType, boolean addToBackStack) {
        final Fragment fragment = createServiceFragment(serviceType);
        showLoginFragment(fragment, serviceType, addToBackStack);
    }

    protected void loginGoogleDomain() {
        final Fragment fragment = createGoogleFragment();
        showLoginFragment(fragment, "LOGIN_TO_GOOGLE_DOMAIN", true);
    }

    private void showLoginFragment(Fragment fragment, String serviceType, boolean addToBackStack) {
        // Arguments are built from the current intent extras before clearPendingExtras blanks
        // them. Only the first login screen after launch gets the prefilled account; later screens
        // see empty strings and false. Swapping the two steps would hand the fragment empty
        // values.
        this.serviceType = serviceType;
        final Bundle args = new Bundle();
        args.putString("EMAIL_SERVICE_TYPE", serviceType);
        args.putString("mailru_accountType", getIntent().getStringExtra("mailru_accountType"));
        args.putString("add_account_login", getIntent().getStringExtra("add_account_login"));
        args.putBoolean("is_login_existing_account", getIntent().getBooleanExtra("is_login_existing_account", false));
        fragment.setArguments(args);
        clearPendingExtras();
        showFragment(fragment, addToBackStack);
    }

    private void clearPendingExtras() {
        // this intent extras was already in use, clear it
        getIntent().putExtra("mailru_accountType", "");
        getIntent().putExtra("add_account_login", "");
        getIntent().putExtra("is_login_existing_account", false);
    }

    protected Fragment createWebViewFragment() {
        return new WebViewFragment();
    }

    private void startWebViewWithUrl(Bundle params) {
        final UrlWebViewFragment fragment = new UrlWebViewFragment();
        // Writes the URL into the caller's bundle, which then becomes the fragment's arguments.
        params.putString("extra_url", getWebViewUrl());
        showFragmentWithArgs(fragment, params);
    }

    protected String getWebViewUrl() {
        return getString(R.string.login_web_view_url);
    }

    public void showFragmentWithArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, true);
    }


    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // Always animated on this path.
        replaceFragment(fragment, addToBackStack, true);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animated) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                    R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
        } else {
            // Zero ids give no enter or exit animation for this change, while popping still
            // animates.
            transaction.setCustomAnimations(0, 0, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
        }

        // Every login screen uses the same tag, so findLoginFragment returns whichever one
        // replaced the container last; the chooser uses its own tag.
        transaction.replace(R.id.login_fragment_container, fragment, "login_fragment_tag");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allowing state loss lets the commit go through even after the activity has saved its
        // state, for example from a result callback; such a change may then be missing after
        // restoration.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean isTransactionAllowed() {
        return transactionAllowed;
    }

    public void loginGoogle() {
        log.d("loginGoogle()");
        // With a Google account on the device, the domain fragment is shown; without one, OAuth
        // authentication starts directly.
        if (hasGoogleAccount()) {
            loginGoogleDomain();
        } else {
            startAuthenticate(null, null, Authenticator.Type.OAUTH);
        }
    }

    static Intent createLoginIntent(final String emailServiceType, String receiversPackage) {
        Intent intent = new Intent();
        intent.setPackage(receiversPackage);
        // Example: "LOGIN_TO_MYCOM_DOMAIN" gives action com.my.auth.LOGIN_SMS, while null or any
        // other type gives ru.pelraro.auth.LOGIN. Either way the intent is limited to
        // receiversPackage.
        if (emailServiceType != null && emailServiceType.equals("LOGIN_TO_MYCOM_DOMAIN")) {
            intent.setAction("com.my.auth.LOGIN_SMS");
        } else {
            intent.setAction("ru.pelraro.auth.LOGIN");
        }
        return intent;
    }

    @Override
    protected void onToolbarBackClicked() {
        hideKeyboard(this);
        FragmentManager fm = getSupportFragmentManager();
        // Pops one screen per click. With an empty back stack, meaning the chooser or a screen
        // added without an entry, the activity finishes.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected BaseToolbarActivity.BackPressedCallback findBackPressedCallback() {
        final Fragment currentFragment = findLoginFragment();
        // Only the tagged login fragment is asked to handle back; the chooser is never returned
        // here.
        return currentFragment instanceof BaseToolbarActivity.BackPressedCallback
                ? (BaseToolbarActivity.BackPressedCallback) currentFragment : null;
    }

    @Override
    public String getAccountType() {
        return getAuthDelegate().getAccountType();
    }

    public Fragment findLoginFragment() {
        return getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
    }

    public Fragment getServiceChooserFragment() {
        return getSupportFragmentManager().findFragmentByTag("service_chooser_fragment_tag");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Auth results are checked first. Result RESULT_OK or 14 with request 3465 or 3466
        // finishes with RESULT_OK; for example, request 3466 with RESULT_CANCELED falls through
        // and is dispatched to a fragment.
        if (isAuthResult(requestCode, resultCode)) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 192 && resultCode == 2) {
            // Only sets the flag; the back stack is unwound later in onResume.
            needsServiceChooserReset = true;
        } else {
            dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment;
        // Suggest request codes go to the suggest fragment even when a login fragment is current.
        if (LoginSuggestFragment.isSuggestRequestCode(requestCode)) {
            fragment = getLoginSuggestFragment();
        } else {
            fragment = getCurrentFragment();
        }
        // Null when no fragment holds the relevant tag, in which case the result is dropped.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsServiceChooserReset) {
            needsServiceChooserReset = false;
            resetServiceChooser();
        }
    }

    private void resetServiceChooser() {
        // Pops run immediately, so the chooser's replace is applied to an empty back stack.
        popAllBackStack();
        showServiceChooser();
    }

    private void showServiceChooser() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = getServiceChooserFragment();
        // Reuses a chooser the fragment manager still holds, otherwise asks the subclass for a new
        // one.
        if (fragment == null) {
            fragment = createServiceChooserFragment();
        }
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.login_fragment_container, fragment, "service_chooser_fragment_tag");
        // Runs synchronously, so the chooser is in the container before the caller continues. It
        // is never on the back stack, since commitNow cannot be combined with addToBackStack.
        transaction.commitNowAllowingStateLoss();
    }

    private void popAllBackStack() {
        final FragmentManager fm = getSupportFragmentManager();
        // The flag is false only for the duration of the synchronous pops. Each
        // popBackStackImmediate removes one entry, so the loop ends at zero entries and the flag
        // is then restored.
        transactionAllowed = false;
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
        transactionAllowed = true;
    }

    /**
     * Called from the chooser path with a back stack entry and from intent handling without one.
     */
    protected abstract Fragment createServiceFragment(String serviceType);

    @Override
    public void onSuggestionsHidden() {
    }

    protected abstract LoginNavigator createServiceChooserFragment();

    protected abstract Fragment createMycomFragment();

    protected abstract Fragment createGoogleFragment();

    protected abstract Fragment createMicrosoftFragment();

    @Override
    public String getScreenName() {
        return "SelectService";
    }

    @Override
    public void switchToAccount(String login) {
        log.d("switchToAccount " + login);
        super.switchToAccount(login);
    }

    @Override
    public void onMessageHandle(Message message) {
        super.onMessageHandle(message);
        // This activity's handler runs first, and the same message is then forwarded to the
        // current fragment only when that fragment implements MessageListener.
        message.accept(new MessageHandler());
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof MessageListener) {
            ((MessageListener) fragment).onMessageHandle(message);
        }
    }

    public Fragment getCurrentFragment() {
        // A login fragment, with or without a back stack entry, replaced the chooser and is current.
        final Fragment currentFragment = findLoginFragment();
        // Falls back to the chooser when no login fragment exists, and returns null if neither tag
        // is found.
        return currentFragment == null ? getServiceChooserFragment() : currentFragment;
    }

    @Override
    protected void onAuthSucceeded(Bundle authResult) {
        // May be null when authentication started without showLoginFragment, as on the Yahoo or
        // Yandex paths.
        authResult.putString("EMAIL_SERVICE_TYPE", serviceType);
        super.onAuthSucceeded(authResult);
    }

    protected void startAuthFlow(Bundle params) {
        // A missing use_native defaults to true, so the native fragment is shown unless the params
        // explicitly say false.
        final boolean useNative = params.getBoolean("use_native", true);
        if (useNative) {
            showFragmentWithArgs(new NativeLoginFragment(), params);
        } else {
            authenticateWithDelegate(params);
        }
    }

    private void authenticateWithDelegate(Bundle params) {
        // A new delegate is built from the params on each call and given this activity as its
        // callback.
        createAppAuthDelegate(params).authenticate(this);
    }

    protected void startOAuthWebView(Bundle params) {
        showFragmentWithArgs(new OAuthWebViewFragment(), params);
    }

    protected void startAuthWebView(Bundle params) {
        showFragmentWithArgs(new AuthWebViewFragment(), params);
    }

    protected void startOtherAuthWebView(Bundle params) {
        showFragmentWithArgs(new OtherAuthWebViewFragment(), params);
    }


    private String getLoginSuggestTag() {
        return getString(R.string.login_suggest_fragment_tag);
    }

    private LoginSuggestFragment getLoginSuggestFragment() {
        return (LoginSuggestFragment) getSupportFragmentManager().findFragmentByTag(getLoginSuggestTag());
    }

    protected void checkSuggestions() {
        // Builds a fresh checker on each call; the suggest fragment it receives is null if one was
        // never added.
        new LoginSuggestChecker(getLoginSuggestFragment(), getSuggestSource()).refresh();
    }

    private void addLoginSuggestFragment() {
        // The guard keeps a single suggest fragment, and a newly created one is added only when
        // the checker reports suggestions; otherwise it is dropped.
        if (getLoginSuggestFragment() == null) {
            LoginSuggestFragment suggestFragment = createLoginSuggestFragment();
            LoginSuggestChecker checker = new LoginSuggestChecker(suggestFragment, getSuggestSource());
            if (checker.hasSuggestions()) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.login_suggest_container, suggestFragment, getLoginSuggestTag()).commit();
                // Runs the add at once so a tag lookup right afterwards finds the suggest
                // fragment.
                getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    protected abstract LoginSuggestFragment createLoginSuggestFragment();

    private boolean isAuthResult(int requestCode, int resultCode) {
        return (resultCode == RESULT_OK || resultCode == 14)
                && (requestCode == 3465 || requestCode == 3466);
    }

    /**
     * Turns each message kind into a screen or flow. Data messages cast getData to the type each
     * handler expects, so a payload of another type throws ClassCastException; args messages use
     * getArgs as the new fragment's arguments.
     */
    private class MessageHandler extends MessageCallback {

        @Override
        public void onWebViewParams(Message message) {
            getLoginFragment().setWebViewParams((WebViewParams) message.getData());
        }

        @Override
        public void onMailServerParameters(Message message) {
            getLoginFragment().setMailServerParameters((MailServerParameters) message.getData());
        }

        @Override
        public void onServiceSelected(Message message) {
            // A chooser selection goes through loginWithService, so fragment-based screens chosen
            // here get a back stack entry.
            loginWithService((EmailServiceResources.MailServiceResources) message.getData());
        }

        @Override
        public void onAuth(Message message) {
            startAuthFlow(message.getArgs());
        }

        @Override
        public void onOAuthWebView(Message message) {
            startOAuthWebView(message.getArgs());
        }

        @Override
        public void onAuthWebView(Message message) {
            startAuthWebView(message.getArgs());
        }

        @Override
        public void onOtherAuthWebView(Message message) {
            startOtherAuthWebView(message.getArgs());
        }

        @Override
        public void onWebView(Message message) {
            // createWebViewFragment is overridable, so subclasses decide which web view fragment
            // receives these arguments.
            showFragmentWithArgs(createWebViewFragment(), message.getArgs());
        }

        @Override
        public void onUrlWebView(Message message) {
            startWebViewWithUrl(message.getArgs());
        }

        @Override
        public void onDoregistration(Message message) {
            showFragmentWithArgs(new DoregistrationFragment(), message.getArgs());
        }
    }

}
