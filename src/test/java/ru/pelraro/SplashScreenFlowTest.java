/*
 * Drives the splash activity under Robolectric in two account states and checks which screen it
 * leads to. With no account, the test checks that no slide-stack screen is started and that the
 * authenticator's add-account answer resolves to the login activity. With an authorized account,
 * it expects the slide-stack screen and a finishing splash. Both tests share runSplash, which
 * builds the activity and pumps the main looper until an activity start is recorded or the
 * attempts run out.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenFlowTest {

    /**
     * Used both as the account name and as the mailbox profile's login, so the account manager and
     * the data manager describe the same user.
     */
    private static final String LOGIN = "user@example.com";
    /**
     * Compared against the started component's class name as a plain string.
     */
    private static final String SLIDE_STACK = "ru.pelraro.ui.SlideStackActivity";

    /**
     * Returns even when nothing was started, and leaves the verdict to the caller. Up to 400
     * rounds of 100 ms looper time plus 25 ms of real sleep gives at most 40 s of virtual time and
     * about 10 s of wall time. peekNextStartedActivity does not consume the intent, so the
     * caller's getNextStartedActivity still sees it.
     */
    private SplashScreenActivity runSplash() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The data manager and the ads read the database on background threads; the start flow
        // runs after the post-resume delay and the interstitial's timeout.
        for (int i = 0; i < 400 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            // Advancing the looper clock lets delayed posts, such as the post-resume delay and the
            // timeout, fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor only moves the main looper, so this real sleep gives the background threads
            // time to finish their database reads.
            Thread.sleep(25);
        }
        return splash;
    }

    @Test
    public void withNoAccountTheNewAccountFlowLeadsToTheLoginActivity() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(app);
        // Makes the account type known to the shadow account manager without adding any account.
        shadowOf(accountManager).addAuthenticator(Authenticator.ACCOUNT_TYPE);

        runSplash();

        Intent started = shadowOf(app).getNextStartedActivity();
        // Passes whether the splash started nothing at all or started some screen other than the
        // slide stack.
        assertTrue(started == null || !SLIDE_STACK.equals(started.getComponent().getClassName()));
        // The account authenticator answers an add-account request with the login screen, which
        // the manifest resolves to the login activity.
        Bundle answer = new Authenticator(app).addAccount(null, Authenticator.ACCOUNT_TYPE,
                Authenticator.AUTH_TOKEN_TYPE, null, new Bundle());
        // The add-account answer carries the screen to open under the standard KEY_INTENT key.
        Intent login = answer.getParcelable(AccountManager.KEY_INTENT);
        // A null result here would mean that no manifest entry matches the intent.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(login, 0);
        assertNotNull(resolved);
        assertEquals("ru.pelraro.mailapp.MailLoginActivity", resolved.activityInfo.name);
    }

    @Test
    public void withAnAuthorizedAccountItOpensTheMainScreen() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // As a sign-in leaves it: an account without its sign-in type is marked unauthorized.
        Bundle userData = new Bundle();
        // Stores the default sign-in type's enum name under "type", matching what a finished
        // sign-in writes.
        userData.putString("type", Authenticator.Type.getDefaultType().name());
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, Authenticator.ACCOUNT_TYPE), "secret", userData);
        // Sets the same login as the current account in the data manager, so the splash finds it
        // there as well.
        CommonDataManager.from(app).setAccount(new MailboxProfile(LOGIN));

        SplashScreenActivity splash = runSplash();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SLIDE_STACK, started.getComponent().getClassName());
        // After starting the main screen the splash also finishes itself.
        assertTrue(splash.isFinishing());
    }
}
