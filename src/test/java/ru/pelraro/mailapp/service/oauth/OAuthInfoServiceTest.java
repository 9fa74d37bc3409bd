/*
 * Calls the exported OAuth info service through its raw binder under Robolectric, against a mail
 * service stub shared by the whole class. A real sign-in comes first. Then two packages are
 * installed, one sharing this app's signature and one not, and each asks for the accounts under
 * its own calling uid. The application's onCreate reads the stub, so the stub must be running
 * before any application object is created.
 */
package ru.pelraro.mailapp.service.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The OAuth info service as another app on the device reaches it: an app signed like this one gets
 * the account list, any other is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OAuthInfoServiceTest.StubApplication.class)
public class OAuthInfoServiceTest {

    /**
     * Started by the class set-up and stopped by the class tear-down; the application and all
     * tests use this one instance.
     */
    private static MailServiceStub sStub;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Uses commit, not apply, so the write has finished before super.onCreate runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Registered before the parent set-up, so both providers are already in place while
            // super.onCreate runs.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
    }

    /** Signs in as the login screen leaves an account. */
    private static void signIn(String login) throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        runUntil(dataManager::isInitialized);
        sStub.addAccount(login, "secret");
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The stored token is the id of a session the stub opens for this login.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(login)).id);
        dataManager.setAccount(new MailboxProfile(login));
        // The account's row, as the login screen's switch to a new account writes it.
        new RefreshAccounts(app, Collections.singletonList(new MailboxProfile(login))).execute(ArbiterProvider.getArbiter(app));
        // RefreshAccounts runs through the arbiter, so the row appears later and has to be polled
        // for.
        runUntil(() -> MailContentProvider.getDao(app, MailboxProfile.class).queryForId(login) != null);
        dataManager.loadFolders(new AccessCallBackHolder(null, null), true).observe(call -> { });
        // Waits for exactly five folder rows for this login; any other count ends in the timeout
        // assertion.
        runUntil(() -> MailContentProvider.getDao(app, MailBoxFolder.class).queryForEq("account", login).size() == 5);
    }

    /**
     * Polls up to 1200 times, each round advancing the main looper by 50 ms and sleeping 25 ms of
     * real time so background threads can progress: at most 60 s of looper time and 30 s of sleep.
     * The final check then fails with a message on timeout.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /** Installs another app with its own user id, signed with the given certificate. */
    private static void install(String packageName, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[]{signature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Maps the uid back to the package name, so a lookup of the calling uid resolves to this
        // package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, packageName);
    }

    /** Asks the bound service for the accounts as the caller with that user id, over its binder. */
    private static String accountsStatus(IBinder binder, int callerUid, String client, List<Bundle> accounts) throws Exception {
        // Makes Binder.getCallingUid inside the service return this uid for the call; it is reset
        // in finally so later calls and tests start without it.
        ShadowBinder.setCallingUid(callerUid);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Writes the call as the AIDL proxy would: the interface token, then the client name,
            // sent as the interface's second method because AIDL numbers methods from
            // FIRST_CALL_TRANSACTION.
            data.writeInterfaceToken("ru.pelraro.mailapp.service.oauth.IOAuthInfoService");
            data.writeString(client);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
            // readNonNull checks the marker that precedes the result Bundle, which is then read
            // from the same position.
            Bundle result = Bundle.CREATOR.createFromParcel(readNonNull(reply));
            if (result.getParcelableArrayList("accounts") != null) {
                accounts.addAll(result.<Bundle>getParcelableArrayList("accounts"));
            }
            return result.getString("status");
        } finally {
            ShadowBinder.reset();
            data.recycle();
            reply.recycle();
        }
    }

    private static Parcel readNonNull(Parcel reply) {
        // AIDL writes 1 before a present Parcelable and 0 for null, so anything but 1 fails the
        // test here.
        assertEquals(1, reply.readInt());
        return reply;
    }

    @Test
    public void anAppSignedLikeThisOneGetsTheAccountsAndAnotherIsRefused() throws Exception {
        signIn("oauth@example.com");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), OAuthInfoService.class);
        // Another app can bind only if the service is exported, so the manifest declaration is
        // checked first.
        assertTrue(packageManager.getServiceInfo(component, 0).exported);
        Signature ours = new Signature(new byte[]{1, 2, 3, 4});
        shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{ours};
        install("com.example.partner", 10101, ours);
        install("com.example.stranger", 10102, new Signature(new byte[]{9, 9, 9}));
        // The binder comes straight from onBind of a created service, so calls reach the service
        // without a real bind.
        IBinder binder = Robolectric.buildService(OAuthInfoService.class, new Intent().setComponent(component)).create().get()
                .onBind(new Intent().setComponent(component));

        List<Bundle> accounts = new java.util.ArrayList<>();
        // Both calls share this list, and only its first entry, from the partner's call, is
        // checked.
        assertEquals("ok", accountsStatus(binder, 10101, "com.example.partner", accounts));
        assertEquals("oauth@example.com", accounts.get(0).getString("login"));
        assertEquals("access_denied", accountsStatus(binder, 10102, "com.example.stranger", accounts));
    }
}
