/*
 * A bound service that answers two binder calls from other apps. The first returns the display
 * name and a downscaled avatar of the active mail account. The second returns a bundle describing
 * each stored mailbox profile that the account filter accepts. Every call first checks the caller
 * through the certificate checker and maps failures to result objects instead of throwing. The
 * call then sends an analytics event unless the service implements AnalyticsAware. The filter is
 * created in onCreate, and both binder methods depend on it.
 */
package ru.pelraro.mailapp.service.oauth;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.RuMailAccountFilter;
import ru.pelraro.auth.util.CertificateChecker;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetUserProfileDataCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.AnalyticsUserTracker;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

public class OAuthInfoService extends Service {

    private RuMailAccountFilter authManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both binder methods use this filter, so it must be set before onBind hands out the stub.
        authManager = new RuMailAccountFilter(getApplicationContext());
    }

    private final IOAuthInfoService.Stub binder = new IOAuthInfoService.Stub() {
        @Override
        @Analytics
        public OAuthInfo getOAuthInfo(String client) throws RemoteException {
            OAuthInfo result;
            try {
                // In this method, every exception from the check falls into the generic catch. A
                // rejected caller therefore gets an error result rather than a separate denied
                // result.
                checkCaller(client);
                CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());
                Configuration.OAuthButtonAppearance appearance = ConfigurationRepository.from(getApplication()).getConfiguration().getOAuthButtonAppearance();
                List<Account> accounts = authManager.getRuMailAccounts();
                // Zero accounts give noAccounts. Two or more accounts also give noAccounts when
                // the configuration hides user info for multiple accounts. A single account always
                // proceeds.
                if (accounts.isEmpty() || (accounts.size() > 1 && !appearance.isShowUserInfoMultipleAccs())) {
                    result = OAuthInfo.noAccounts();
                } else {
                    String activeAccount = pickActiveLogin(dataManager, accounts);
                    if (activeAccount != null) {
                        String user = getDisplayName(appearance, activeAccount);
                        Bitmap avatar = loadAvatar(activeAccount);
                        result = OAuthInfo.of(user, avatar);
                    } else {
                        result = OAuthInfo.noAccounts();
                    }
                }
            } catch (Exception e) {
                result = OAuthInfo.error();
            }
            // The Object cast lets the instanceof test compile. The event is sent here only when
            // this service does not implement AnalyticsAware.
            if (!((Object) OAuthInfoService.this instanceof AnalyticsAware)) {
                AnalyticsTracker.from(OAuthInfoService.this).sendEvent("MRSDKAuth_View", new LinkedHashMap<String, String>());
            }
            return result;
        }

        private void checkCaller(String client) throws CertificateChecker.InvalidCertificate, CertificateChecker.UnknownPackage, CertificateChecker.NotInternalClient {
            CertificateChecker checker = new CertificateChecker(new CertificateChecker.CheckParams(getApplicationContext(), client));
            // The package name comes from the uid of the current binder transaction, not from the
            // client argument. The checker is built with the client and then checks this derived
            // package.
            String clientPkg = getApplicationContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            checker.check(clientPkg);
        }

        @NonNull
        private String getDisplayName(Configuration.OAuthButtonAppearance appearance, @NonNull String activeAccount) {
            // The login is the default name. It is replaced by the stored full name only when the
            // configuration hides the email and that name is non-empty. For example, an empty full
            // name keeps the login.
            String user = activeAccount;
            if (!appearance.isShowEmail()) {
                String fullName = CommonDataManager.from(getApplicationContext()).getAccountFullName(activeAccount);
                if (!TextUtils.isEmpty(fullName)) {
                    user = fullName;
                }
            }
            return user;
        }

        @Nullable
        private String pickActiveLogin(CommonDataManager dataManager, List<Account> accounts) {
            // When the filter rejects the stored active login, the first listed account is used
            // instead. The caller has already ensured the list is non-empty, so get(0) does not
            // fail.
            String activeAccount = dataManager.getActiveLogin();
            if (!authManager.isRuMailAccount(activeAccount)) {
                activeAccount = accounts.get(0).name;
            }
            return activeAccount;
        }

        @Override
        @Analytics
        public Bundle getAccounts(String client) throws RemoteException {
            Bundle result;
            try {
                checkCaller(client);
                CommonDataManager dataManager = CommonDataManager.from(getApplicationContext());

                List<MailboxProfile> accounts = dataManager.getAccountsFromDB();
                // filter edits the list in place and removes profiles whose login the account
                // filter rejects.
                CollectionUtils.filter(accounts, new Predicate() {
                    @Override
                    public boolean evaluate(Object object) {
                        return matchesLogin((MailboxProfile) object);
                    }

                    public boolean matchesLogin(MailboxProfile mailboxProfile) {
                        return authManager.isRuMailAccount(mailboxProfile.getLogin());
                    }
                });
                if (accounts.isEmpty()) {
                    result = AccountInfo.noAccounts();
                } else {
                    List<AccountInfo> entries = new ArrayList<>();
                    // The profiles are fetched once for all accounts. A failure throws a
                    // RuntimeException, which the generic catch below turns into an error bundle.
                    List<UserProfileData> profiles = fetchUserProfiles();
                    for (MailboxProfile account : accounts) {
                        String login = account.getLogin();
                        String firstName = getToken("account_key_first_name", login);
                        String lastName = getToken("account_key_last_name", login);
                        // The avatar URL is built from the login and the stored names with size
                        // 180. The first and last names may be null when the account has no such
                        // user data.
                        String avatarUrl = AvatarUrlCreator.create(getApplicationContext(), login, lastName, firstName, 180);
                        int flags = AnalyticsUserTracker.from(getApplicationContext()).getFlags(login);
                        int unreadCount = dataManager.getAccountUnreadCount(login);
                        Date created = null;
                        String customAvatarUrl = null;
                        // This is a linear scan in which the first profile with a matching login
                        // supplies the creation date and custom avatar. If no profile matches,
                        // both stay null.
                        for (UserProfileData profile : profiles) {
                            if (login.equals(profile.getLogin())) {
                                created = new Date(profile.getCreatedTime());
                                customAvatarUrl = profile.getCustomAvatarUrl();
                                break;
                            }
                        }
                        String actionSubtitle = getString(R.string.action_open_inbox_folder);
                        AccountInfo accountInfo = new AccountInfo(login, firstName, lastName, avatarUrl, flags, unreadCount, created, customAvatarUrl, actionSubtitle);
                        entries.add(accountInfo);
                    }
                    result = AccountInfo.toBundle(entries);
                }
            } catch (CertificateChecker.InvalidCertificate | CertificateChecker.UnknownPackage | CertificateChecker.NotInternalClient e) {
                result = AccountInfo.accessDenied();
            } catch (Exception e) {
                result = AccountInfo.error();
            }
            Map<String, String> eventData = new LinkedHashMap<>();
            eventData.put("Action", String.valueOf("getAccounts"));
            if (!((Object) OAuthInfoService.this instanceof AnalyticsAware)) {
                AnalyticsTracker.from(OAuthInfoService.this).sendEvent("MRSDKAuth_Event", eventData);
            }
            return result;
        }

        @Nullable
        private String getToken(String name, String login) {
            // Reads the named user-data key from the account-manager entry for this login and
            // account type.
            return authManager.getAuthenticator().getUserData(new Account(login, "com.my.mail"), name);
        }
    };

    /**
     * Blocks the calling binder thread until the database command finishes. Every failure becomes
     * a RuntimeException, so callers receive either a non-null list or an exception.
     */
    private List<UserProfileData> fetchUserProfiles() {
        GetUserProfileDataCommand command = new GetUserProfileDataCommand(getApplicationContext());
        ArbiterProvider provider = ArbiterProvider.getArbiter(getApplicationContext());
        AsyncDbHandler.CommonResponse<UserProfileData, String> response = null;
        try {
            // An interruption leaves the response null, which the null check below turns into an
            // exception.
            response = (AsyncDbHandler.CommonResponse) command.execute(provider).get();
        } catch (InterruptedException e) {
            //Ignore
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        if (response == null) {
            throw new RuntimeException("Database command result is null");
        }
        if (!DatabaseCommand.statusOK(response)) {
            throw new RuntimeException("Database command is failed");
        }
        if (response.getList() == null) {
            throw new RuntimeException("List of profiles is null");
        }
        return response.getList();
    }

    @Nullable
    private Bitmap loadAvatar(String activeAccount) {
        // The drawable comes from the image cache chosen for this login. A null drawable means
        // there is no avatar, and the method returns null.
        BitmapDrawable drawable = ImageLoaderRepository.from(getApplicationContext()).getCacheForLogin(activeAccount).loadDrawable(activeAccount, getApplicationContext());
        if (drawable != null) {
            return downscale(drawable.getBitmap());
        }

        return null;
    }

    private Bitmap downscale(@Nullable Bitmap bitmap) {
        if (bitmap != null)    {
            // Example: a 1024x1024 bitmap is estimated at 4,194,304 bytes at factor 1 and
            // 1,048,576 bytes at factor 2. Both exceed the limit, so the factor becomes 4, giving
            // 262,144 bytes and a 256x256 result.
            int scaleFactor = 1;
            // Halve the size until the estimated byte count drops below the limit
            while (estimateMemory(bitmap.getWidth(), bitmap.getHeight(), scaleFactor) >= 1043456L) {
                scaleFactor *= 2;
            }
            // A bitmap already under the limit is returned as is, without a copy.
            if (scaleFactor != 1) {
                // The division rounds to the nearest pixel. For example, width 1001 at factor 2
                // gives 501.
                int w = (int) Math.round((double) bitmap.getWidth() / scaleFactor);
                int h = (int) Math.round((double) bitmap.getHeight() / scaleFactor);
                return Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        }
        return bitmap;
    }

    private long estimateMemory(int width, int height, int scaleFactor) {
        scaleFactor = scaleFactor * scaleFactor;
        // The factor is squared because width and height both shrink by it. Four bytes are counted
        // per pixel.
        return height * width / scaleFactor * /*RGBA*/4;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance.
        return binder;
    }
}
