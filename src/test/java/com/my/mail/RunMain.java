package com.my.mail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.my.mail.stubserver.MailServiceStub;

import ru.pelraro.MailApplication;
import java.util.Collections;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Not a test (no *Test suffix): the start command. Starts the stub mail service on loopback,
 * then, inside a Robolectric sandbox, MailApplication pointed at it and the launcher activity,
 * and prints the activity on screen and its visible texts. Args: [login password] of an
 * account the stub holds, to start signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class RunMain {


    public static void main(String[] args) throws Exception {
        MailServiceStub stub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        if (args.length >= 2 && !args[0].isEmpty()) {
            stub.addAccount(args[0], args[1]);
            System.setProperty("runmain.login", args[0]);
            System.setProperty("runmain.password", args[1]);
        }
        System.out.println("Mail service stub at " + stub.getScheme() + "://" + stub.getHost());
        org.junit.runner.Result result = JUnitCore.runClasses(RunMain.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        boolean ok = result.wasSuccessful();
        stub.stop();
        // System.exit: Robolectric leaves a non-daemon sandbox thread behind
        System.exit(ok ? 0 : 1);
    }

    /**
     * Writes the host preferences (and the signed-in account) before MailApplication's set-up
     * steps run, so the first requests already go to the stub.
     */
    public static class RunMainApplication extends MailApplication {

        @Override
        public void onCreate() {
            SharedPreferences.Editor prefs = StubHosts.write(
                    PreferenceManager.getDefaultSharedPreferences(this).edit(), System.getProperty("runmain.scheme"), System.getProperty("runmain.host"));
            String login = System.getProperty("runmain.login");
            Account account = login == null ? null : new Account(login, Authenticator.ACCOUNT_TYPE);
            if (account != null) {
                // As the login screen leaves a password sign-in: the account with its sign-in type
                // and the service's session as its tokens.
                String password = System.getProperty("runmain.password");
                Bundle userData = new Bundle();
                userData.putString("type", Authenticator.Type.getDefaultType().name());
                AccountManager manager = AccountManager.get(this);
                manager.addAccountExplicitly(account, password, userData);
                String session = signIn(login, password);
                manager.setAuthToken(account, "ru.pelraro.mpop.token", session);
                manager.setAuthToken(account, Authenticator.AUTH_TOKEN_TYPE, session);
                prefs.putString(PREF_KEY_CURRENT_ACCOUNT, login);
            }
            prefs.commit();
            // The system creates the app's content providers before the application: the mail
            // database's, and the Facebook SDK's, which starts the SDK.
            Robolectric.setupContentProvider(ru.pelraro.mailbox.content.MailContentProvider.class,
                    ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                    "com.my.mail.FacebookInitProvider");
            super.onCreate();
            if (account != null) {
                // The account's row, as the login screen's switch to a new account writes it.
                new RefreshAccounts(this, Collections.singletonList(BaseMailboxContext.from(account, this).getProfile()))
                        .execute(ArbiterProvider.getArbiter(this));
            }
        }

        /** The stand-in's session for the login (its cgi-bin/auth, as the sign-in requests ask it). */
        private static String signIn(String login, String password) {
            try {
                java.net.URL url = new java.net.URL(System.getProperty("runmain.scheme") + "://" + System.getProperty("runmain.host")
                        + "/cgi-bin/auth?Login=" + java.net.URLEncoder.encode(login, "UTF-8")
                        + "&Password=" + java.net.URLEncoder.encode(password, "UTF-8"));
                try (java.io.InputStream in = url.openStream()) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"session\"\\s*:\\s*\"([^\"]+)\"")
                            .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                    return m.find() ? m.group(1) : null;
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("sign-in at the stand-in failed", e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        settle();
        // Follow the activities the screen on top starts, as the system would.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && hop == 0 && System.getProperty("runmain.login") == null) {
                // The splash asked the AccountManager for a new account; as the system would, ask
                // the app's account authenticator and open the screen it answers with.
                android.os.Bundle answer = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null,
                        Authenticator.ACCOUNT_TYPE, Authenticator.AUTH_TOKEN_TYPE, null, new android.os.Bundle());
                next = answer.getParcelable(AccountManager.KEY_INTENT);
            }
            if (next == null) {
                break;
            }
            System.out.println("Started: " + next);
            Class<? extends Activity> target = resolve(next);
            if (target == null) {
                break;
            }
            activity = Robolectric.buildActivity(target, next).setup().get();
            settle();
        }
        System.out.println("On screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    /** Lets the main looper (its clock too) and the app's command threads run for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        Intent explicit = intent;
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            explicit = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<?> cls = Class.forName(explicit.getComponent().getClassName());
            return java.lang.reflect.Modifier.isAbstract(cls.getModifiers()) ? null : (Class<? extends Activity>) cls;
        } catch (ClassNotFoundException e) {
            System.out.println("Not in the build: " + explicit.getComponent().getClassName());
            return null;
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
