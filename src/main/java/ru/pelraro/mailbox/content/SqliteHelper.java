/*
 * Owns the SQLite schema for the mailbox entities through OrmLite, and treats the registered
 * entity classes as the whole schema. Creation builds a table for each class, and upgrades run a
 * migration chosen by MailboxGraphMigrationFactory. A failed upgrade or any downgrade drops and
 * recreates every table. Bulk table work goes through applyToEntities, which runs one operation
 * per class and catches SQL errors per class, so one failing table does not stop the rest. The
 * cache methods clear OrmLite object caches, some together with the table rows.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.migration.CleanUpFactory;
import ru.pelraro.mailbox.content.migration.MailboxGraphMigrationFactory;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logLevel = Level.D, logTag = "SqliteHelper")
public class SqliteHelper extends SecureOrmLiteSqliteOpenHelper implements Migration {

    /**
     * Passed to the base helper as the schema version that onUpgrade and onDowngrade are compared
     * against.
     */
    static final int DB_VERSION = 185;
    static final String DB_NAME = "mailbox_db";

    private static final Log LOG = Log.getLog(SqliteHelper.class);

    /**
     * A LinkedHashSet keeps registration order, so tables are created, dropped and cleared in this
     * order. A class added here takes part in every bulk operation.
     */
    private static final Set<Class<?>> sEntities = new LinkedHashSet<Class<?>>();

    static {
        sEntities.add(MailBoxFolder.class);
        sEntities.add(Attach.class);
        sEntities.add(MailMessageContent.class);
        sEntities.add(MailMessage.class);
        sEntities.add(MailboxProfile.class);
        sEntities.add(AttachLink.class);
        sEntities.add(AttachCloud.class);
        sEntities.add(AttachCloudStock.class);
        sEntities.add(AttachMoney.class);
        sEntities.add(Filter.class);
        sEntities.add(FilterCondition.class);
        sEntities.add(NewMailPush.class);
        sEntities.add(BannersContent.class);
        sEntities.add(Interstitial.class);
        sEntities.add(AdvertisingSettingsImpl.class);
        sEntities.add(AdvertisingBanner.class);
        sEntities.add(AdsStatistic.class);
        sEntities.add(AdsProvider.class);
        sEntities.add(AdvertisingUrl.class);
        sEntities.add(MailThread.class);
        sEntities.add(MailThreadRepresentation.class);
        sEntities.add(AttachPersistInfo.class);
        sEntities.add(RemovedAttachedFileIndex.class);
        sEntities.add(SendMessagePersistParamsImpl.class);
        sEntities.add(PushFilterEntity.class);
        sEntities.add(PushFilterActionEntity.class);
        sEntities.add(PushGroupFilterEntity.class);
        sEntities.add(UserProfileData.class);
        sEntities.add(AdvertisingParameters.class);
        sEntities.add(AdsWhitelistEntity.class);
        sEntities.add(RecentMailboxSearch.class);
        sEntities.add(AdsMailCategoryEntity.class);
        sEntities.add(MetaThread.class);
        sEntities.add(PendingOperation.class);
        sEntities.add(PongUrl.class);
        sEntities.add(AdsParallaxImage.class);
        sEntities.add(ChangeMailCategorySyncInfo.class);
        sEntities.add(ChangeFolderMarkSyncInfo.class);
        sEntities.add(ChangeFolderMoveSyncInfo.class);
        sEntities.add(PendingSyncAction.class);
        sEntities.add(UndoOperation.class);
        sEntities.add(AdsCard.class);
        sEntities.add(AdsCardImage.class);
        sEntities.add(SmartReply.class);
        sEntities.add(LocalNotificationFilter.class);
        sEntities.add(Contact.class);
        sEntities.add(Phone.class);
    }

    private final Application mContext;

    private interface ClassSpecificOperation {
        void performOperationOverClass(Class<?> clazz);
    }

    public static Set<Class<?>> getEntities() {
        return sEntities;
    }

    public SqliteHelper(Context context) {
        this(context, DB_NAME);
    }

    public SqliteHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
        // Keeps the application context, so the helper holds no shorter-lived context such as an
        // activity.
        mContext = (Application) context.getApplicationContext();
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
        LOG.d("onCreate(" + DB_NAME + ", " + DB_VERSION + ")");

        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // An existing table is left as it is. A failure is printed, and the next class
                    // is still created.
                    TableUtils.createTableIfNotExists(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            PerformanceMonitor.getInstance(getApplicationContext()).getMigrationTrace().start();
            new MailboxGraphMigrationFactory(mContext).createMigration(oldVersion, newVersion).migrate(db);

        } catch (Exception e) {
            LOG.e("onUpgrade", e);
            e.printStackTrace();
            recreateDbSchema(db);
        } finally {
            PerformanceMonitor.getInstance(getApplicationContext()).getMigrationTrace().stop();
        }
    }

    /**
     * Drops and recreates every table through migrate; a SQLException there is only logged.
     */
    private void recreateDbSchema(SQLiteDatabase db) {
        try {
            migrate(db);
        } catch (SQLException e) {
            LOG.e("onUpgrade", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.w("onDowngrade from " + oldVersion + " to " + newVersion);
        recreateDbSchema(db);
    }

    /**
     * Empties every table and clears each DAO's object cache first, so cached objects do not
     * outlive their rows.
     */
    public void clearTables() {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache objectCache = getDao(clazz).getObjectCache();
                    if (objectCache != null) {
                        objectCache.clearAll();
                    }

                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears only the object caches of all entities; table rows stay.
     */
    public void purgeCache()
    {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache objectCache = getDao(clazz).getObjectCache();
                    if (objectCache != null) {
                        objectCache.clearAll();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wipes only attachments, message contents and messages; other tables and caches keep their
     * data.
     */
    public void clearCache() {
        Set<Class<?>> collection = new HashSet<Class<?>>();
        collection.add(Attach.class);
        collection.add(MailMessageContent.class);
        collection.add(MailMessage.class);
        applyToEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    ObjectCache objectCache = getDao(clazz).getObjectCache();
                    if (objectCache != null) {
                        // Unlike clearAll, removes only this class's entries from the cache.
                        objectCache.clear(clazz);
                    }

                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, collection);

    }

    /**
     * Runs the cleaner that CleanUpFactory picks for oldVersion against db.
     */
    private void cleanUpBefore(int oldVersion, SQLiteDatabase db) throws SQLException {
        new CleanUpFactory().getCleaner(oldVersion).cleanUp(db);
    }

    @Override
    public void migrate(SQLiteDatabase writableDatabase) throws SQLException {
        // Wraps the given database instead of using the helper's own connection source, so the
        // drops and creates act on the database being upgraded.
        final AndroidConnectionSource dbConnectionSource = new AndroidConnectionSource(writableDatabase);
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // The true flag makes OrmLite ignore errors, such as a table that does not
                    // exist.
                    TableUtils.dropTable(dbConnectionSource, clazz, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        // Recreates the tables through onCreate on the same wrapped connection once all drops are
        // done.
        onCreate(writableDatabase, dbConnectionSource);
    }

    private void applyToAllEntities(ClassSpecificOperation operation) {
        applyToEntities(operation, sEntities);
    }

    private void applyToEntities(ClassSpecificOperation operation, Collection<Class<?>> entities) {
        for (Class<?> entity : entities) {
            operation.performOperationOverClass(entity);
        }
    }

    public Application getApplicationContext() {
        return mContext;
    }

    /**
     * Returns the same DB_VERSION that the helper passes to its base class.
     */
    public static int getDbVersion() {
        return DB_VERSION;
    }
}
