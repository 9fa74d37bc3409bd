/*
 * Exposes the mail database through an Android content provider and gives the rest of the app
 * typed ORMLite DAOs for it. A static UriMatcher maps eight URI shapes under one authority to
 * integer codes, and getType turns each code into a directory or single-item MIME type, throwing
 * for anything unmatched. initHelper supplies the SqliteHelper the base provider uses. The static
 * getDao and its per-entity wrappers fetch DAOs from the helper found for the given Context and
 * the same authority, returning null when ORMLite cannot build one.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logTag = "MailContentProvider", logLevel = Level.I)
public class MailContentProvider extends OrmContentProvider {

    /**
     * The same authority string registers every URI pattern and is passed to getDataBaseHelper in
     * getDao, so changing it affects both matching and DAO lookup.
     */
    public static final String AUTHORITY = "com.my.mailbox.content";
    /**
     * Match codes 1 to 8 must stay distinct from each other and from 0, which the matcher below
     * returns for URIs it does not know.
     */
    private static final int FOLDERS = 1;
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int MAIL_ID = 4;
    private static final int MAIL_BODY_ID = 5;
    private static final int MAIL_ATTACHES = 6;
    private static final int MAIL_ATTACHE_ID = 7;
    private static final int COLLECTORS = 8;

    private static final Log LOG = Log.getLog(MailContentProvider.class);

    /**
     * Built with 0 as the no-match code, so an unknown URI yields 0 and reaches the default branch
     * of getType. In the patterns, * matches any one path segment and # only digits. Patterns are
     * matched segment by segment over the whole path, so x/mail/y gives MAIL_ID while
     * x/mail/y/body gives MAIL_BODY_ID.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        // to get folders
        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        // to get mails from folder
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
        // get full list of mails
        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        // get single mail
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
        // get mail body
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
        // get attaches for mail
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
        // get single attache
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
        // get collectors
        sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
    }

    @Override
    public boolean onCreate() {
        LOG.d("onCreate()");
        // The base class does the real setup; this override only adds a log line before
        // delegating.
        return super.onCreate();
    }

    @Override
    public OrmLiteSqliteOpenHelper initHelper() {
        // Called by the base provider to obtain its open helper, built from the provider's own
        // Context.
        return new SqliteHelper(getContext());
    }

    @Override
    public String getType(Uri uri) {
        LOG.d("getType()" + uri);
        // Only URIs that match none of the registered patterns fall through to the exception.
        switch (sUriMatcher.match(uri)) {
            // Folder contents and the full mail list share one directory MIME type, while a single
            // mail gets the matching item type.
            case MAILS:
            case MAILS_ALL:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message";
            case FOLDERS:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder";
            case MAIL_ID:
                return "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message";
            case MAIL_BODY_ID:
                return "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message_content";
            case MAIL_ATTACHES:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.attach";
            case MAIL_ATTACHE_ID:
                return "vnd.android.cursor.item/vnd.com.my.mailbox.content.attach";
            case COLLECTORS:
                return "vnd.android.cursor.dir/vnd.com.my.mailbox.content.collector";
            default:
                LOG.d("getType() fail");
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * @param <T> - table class
     * @param <ID> - type of primary key for this table
     *
     * @return suitable Dao for specified type and context, or null if it could not be created
     */
    public static <T, ID> Dao<T, ID> getDao(final Context context, Class<T> clazz) {
        try {
            // The cast is unchecked: ID comes from the caller's declared target type and is not
            // verified against the entity's real key type at runtime.
            return (Dao<T, ID>) getDataBaseHelper(context, AUTHORITY).getDao(clazz);
        } catch (SQLException e) {
            // The failure is only printed, so this method and every wrapper below can return null,
            // and callers must check for it before use.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each wrapper only fixes the entity class and its key type; for example Attach,
     * MailboxProfile, NewMailPush and Phone are keyed by String, while the others use Integer.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        return getDao(context, MailBoxFolder.class);
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
    }

    public static Dao<Attach, String> getAttachDao(Context context) {
        return getDao(context, Attach.class);
    }

    public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
        return getDao(context, AttachLink.class);
    }

    public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
        return getDao(context, AttachCloud.class);
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    public static Dao<Filter, Integer> getFilterDao(final Context context) {
        return getDao(context, Filter.class);
    }

    public static Dao<FilterCondition, Integer> getFilterConditionsDao(final Context context) {
        return getDao(context, FilterCondition.class);
    }

    public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
        return getDao(context, NewMailPush.class);
    }

    public static Dao<BannersContent, Integer> getAdvertisingContentDao(Context context) {
        return getDao(context, BannersContent.class);
    }

    public static Dao<AdvertisingBanner, Integer> getAdvertisingBannerDao(Context context) {
        return getDao(context, AdvertisingBanner.class);
    }

    public static Dao<AdsStatistic, Integer> getAdvertisingBannerStatisticDao(Context context) {
        return getDao(context, AdsStatistic.class);
    }

    public static Dao<AdvertisingSettingsImpl, Integer> getAdvertisingSettingsDao(Context context) {
        return getDao(context, AdvertisingSettingsImpl.class);
    }

    public static Dao<AdvertisingUrl, Integer> getAdvertisingUrlDao(Context context) {
        return getDao(context, AdvertisingUrl.class);
    }

    public static Dao<Phone, String> getPhonesDao(Context context) {
        return getDao(context, Phone.class);
    }

    public static Dao<MailThreadRepresentation, Integer> getThreadRepresentationDao(Context context) {
        return getDao(context, MailThreadRepresentation.class);
    }

    public static Dao<MailThread, Integer> getThreadDao(Context context) {
        return getDao(context, MailThread.class);
    }
}
