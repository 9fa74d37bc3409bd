package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.ApplicationComponents;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.utils.Locator;

/**
 * Keeps one DAO per entity class for the life of the helper, so repeated lookups return the same
 * DAO and the same cached rows. The DAOs share the data manager's object cache, whose mirrors are
 * the app's in-memory caches. A DAO made before the data manager is set up (content provider
 * start, migrations) gets ORMLite's own cache and joins the shared one on a later lookup.
 */
public abstract class CachedDaoSqliteOpenHelper extends OrmLiteSqliteOpenHelper {

    private final Map<Class<?>, Dao<?, ?>> mDaos = new HashMap<Class<?>, Dao<?, ?>>();
    private final Context mContext;

    public CachedDaoSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        mContext = context.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        synchronized (mDaos) {
            Dao<?, ?> dao = mDaos.get(clazz);
            ObjectCache sharedCache = findSharedCache();
            if (dao == null) {
                dao = super.getDao(clazz);
                if (sharedCache != null) {
                    dao.setObjectCache(sharedCache);
                } else {
                    dao.setObjectCache(true);
                }
                mDaos.put(clazz, dao);
            } else if (sharedCache != null && dao.getObjectCache() != sharedCache) {
                dao.setObjectCache(sharedCache);
            }
            return (D) dao;
        }
    }

    /**
     * The data manager's object cache (registered in the locator when the data manager is set
     * up), or null before that or when the application keeps no service locator.
     */
    private ObjectCache findSharedCache() {
        if (!(mContext instanceof ApplicationComponents)) {
            return null;
        }
        try {
            return Locator.from(mContext).locate(DoubledObjectCache.class);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    @Override
    public void close() {
        synchronized (mDaos) {
            mDaos.clear();
        }
        super.close();
    }
}
