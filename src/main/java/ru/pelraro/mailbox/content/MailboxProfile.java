/*
 * Maps one mail account to a row of the accounts table through ORMLite, keyed by login, while the
 * password and refreshed flag live only in memory. Authorization is not stored in the row:
 * isUnauthorized, isAccountDeleted, isValid and filterUnauthorized all go through findAccount,
 * which scans the account manager for an account of the app's type named like the login. equals
 * and hashCode use login and transport, while compareTo uses order number and login.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.server.UpdateSessionCommandGroup;
import ru.pelraro.mailbox.cmd.imap.ImapTransport;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;

/**
 * An account of the app; its id "_id" is the login. The password is kept only in memory (the
 * account manager stores it); the row keeps the account type, transport and order.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
public class MailboxProfile implements Serializable, Comparable<MailboxProfile> {

    private static final long serialVersionUID = 1847396263785364931L;

    public static final String TABLE_NAME = "accounts";
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    public static final String COL_NAME_LOGIN = "_id";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_TRANSPORT_TYPE = "transport_type";
    public static final String COL_NAME_ORDER_NUMBER = "order_number";
    public static final String COL_NAME_SETTINGS_SYNCED = "settings_synced";
    public static final String COL_NAME_MAIL_CHECK_DISABLED = "mail_check_disabled";

    /**
     * findAccount looks only at accounts of this type, so an account of the same name under
     * another type counts as missing.
     */
    static final String ACCOUNT_TYPE = "com.my.mail";
    /**
     * User-data key read by isUnauthorized; only the exact value VALUE_UNAUTHORIZED marks the
     * account, while a missing or other value leaves it authorized.
     */
    static final String KEY_UNAUTHORIZED = "key_unauthorized";
    static final String VALUE_UNAUTHORIZED = "value_unauthorized";

    public static final TransportType DEFAULT_TRANSPORT_TYPE = TransportType.HTTP;

    /**
     * How the account talks to its mail server.
     */
    public enum TransportType {
        HTTP {
            @Override
            public Transport createTransport() {
                return new HttpTransportComposite();
            }
        },
        IMAP {
            @Override
            public Transport createTransport() {
                return new ImapTransport();
            }
        };

        public abstract Transport createTransport();
    }

    @DatabaseField(id = true, columnName = COL_NAME_LOGIN)
    private String mLogin;
    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.ENUM_STRING)
    private Authenticator.Type mType = Authenticator.Type.getDefaultType();
    /**
     * A stored name that matches no constant is read as HTTP instead of failing the row load.
     */
    @DatabaseField(columnName = COL_NAME_TRANSPORT_TYPE, dataType = DataType.ENUM_STRING,
            unknownEnumName = "HTTP")
    private TransportType mTransportType = DEFAULT_TRANSPORT_TYPE;
    @DatabaseField(columnName = COL_NAME_ORDER_NUMBER)
    private int mOrderNumber;
    @DatabaseField(columnName = COL_NAME_SETTINGS_SYNCED)
    private boolean mSettingsSynced;
    @DatabaseField(columnName = COL_NAME_MAIL_CHECK_DISABLED)
    private boolean mMailCheckDisabled;

    /**
     * Has no DatabaseField and is transient, so it is neither written to the table nor kept
     * through Java serialization; a profile read back either way has a null password.
     */
    private transient String mPassword;
    /**
     * Set only by setRefreshed and carried over by the copy constructor; lost on serialization
     * like the password.
     */
    private transient boolean mRefreshed;

    MailboxProfile() {
    }

    public MailboxProfile(String login) {
        this(login, null);
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    /**
     * Copies every field, transient ones included, so a copy keeps the in-memory password.
     */
    public MailboxProfile(MailboxProfile other) {
        mLogin = other.mLogin;
        mPassword = other.mPassword;
        mType = other.mType;
        mTransportType = other.mTransportType;
        mOrderNumber = other.mOrderNumber;
        mSettingsSynced = other.mSettingsSynced;
        mMailCheckDisabled = other.mMailCheckDisabled;
        mRefreshed = other.mRefreshed;
    }

    public static Uri getContentUri(String accountName) {
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/" + TABLE_NAME);
    }

    /**
     * An account the account manager lacks, or one it marks with key_unauthorized, is
     * unauthorized.
     */
    public static boolean isUnauthorized(String login, AccountManagerWrapper accountManager) {
        // A null account means the manager has no such login, which counts as unauthorized before
        // any user data is read.
        Account account = findAccount(accountManager, login);
        return account == null
                || VALUE_UNAUTHORIZED.equals(accountManager.getUserData(account, KEY_UNAUTHORIZED));
    }

    /**
     * Looks only at presence: an account marked unauthorized still counts as not deleted.
     */
    public static boolean isAccountDeleted(AccountManagerWrapper accountManager, String login) {
        return findAccount(accountManager, login) == null;
    }

    /**
     * Removes the unauthorized profiles from the given collection in place.
     */
    public static void filterUnauthorized(Context context, Collection<MailboxProfile> profiles) {
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
        // Removes through the iterator, so the collection must support Iterator.remove; e.g. [a,
        // b] with b unknown to the manager ends as [a].
        Iterator<MailboxProfile> iterator = profiles.iterator();
        while (iterator.hasNext()) {
            if (isUnauthorized(iterator.next().getLogin(), accountManager)) {
                iterator.remove();
            }
        }
    }

    private static Account findAccount(AccountManagerWrapper accountManager, String login) {
        // A null or empty login never matches and never queries the manager, so such a profile is
        // always unauthorized.
        if (TextUtils.isEmpty(login)) {
            return null;
        }
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (login.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Valid while the account manager holds the account and does not mark it unauthorized.
     */
    public boolean isValid(AccountManagerWrapper accountManager) {
        return !isUnauthorized(mLogin, accountManager);
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * After this getPassword returns null.
     */
    public void clearPassword() {
        mPassword = null;
    }

    public Authenticator.Type getType() {
        return mType;
    }

    public void setType(Authenticator.Type type) {
        mType = type;
    }

    public TransportType getTransportType() {
        return mTransportType;
    }

    /**
     * A copy of this profile on the given transport; this profile is left as it is.
     */
    public MailboxProfile switchTransport(TransportType transportType) {
        // The copy keeps login, password, order and flags; since equals includes the transport, it
        // is not equal to this profile when the transport differs.
        MailboxProfile profile = new MailboxProfile(this);
        profile.mTransportType = transportType;
        return profile;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setRefreshed() {
        mRefreshed = true;
    }

    /**
     * Hands the account's session to the browser cookies in the background.
     */
    public void setUpSessionInBrowser(Context context) {
        new UpdateSessionCommandGroup(context, this).execute(ArbiterProvider.getArbiter(context));
    }

    /**
     * Accounts sort by their order number, then by login.
     */
    @Override
    public int compareTo(@NonNull MailboxProfile another) {
        // Compared with < rather than by subtraction, so Integer.MIN_VALUE against 1 still gives
        // -1 instead of overflowing.
        if (mOrderNumber != another.mOrderNumber) {
            return mOrderNumber < another.mOrderNumber ? -1 : 1;
        }
        // A null login sorts before any non-null one and two null logins compare as 0; e.g. order
        // 1 with a null login comes before order 1 with "a".
        if (mLogin == null) {
            return another.mLogin == null ? 0 : -1;
        }
        // Both logins set: plain String order, so "alice" comes before "bob" at the same order
        // number.
        return another.mLogin == null ? 1 : mLogin.compareTo(another.mLogin);
    }

    /**
     * Profiles are the same account when login and transport match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailboxProfile that = (MailboxProfile) o;
        if (mLogin != null ? !mLogin.equals(that.mLogin) : that.mLogin != null) return false;
        return mTransportType == that.mTransportType;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal profiles share a hash; type, order
        // and flags don't affect it.
        int result = mLogin != null ? mLogin.hashCode() : 0;
        result = 31 * result + (mTransportType != null ? mTransportType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailboxProfile{login=" + mLogin + ", transport=" + mTransportType + "}";
    }
}
