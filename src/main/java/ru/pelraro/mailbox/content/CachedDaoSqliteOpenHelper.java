package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one DAO per entity class for the life of the helper, each with ORMLite's object cache
 * on, so repeated lookups return the same DAO and the same cached rows.
 */
public abstract class CachedDaoSqliteOpenHelper extends OrmLiteSqliteOpenHelper {

    private final Map<Class<?>, Dao<?, ?>> mDaos = new HashMap<Class<?>, Dao<?, ?>>();

    public CachedDaoSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        synchronized (mDaos) {
            Dao<?, ?> dao = mDaos.get(clazz);
            if (dao == null) {
                dao = super.getDao(clazz);
                dao.setObjectCache(true);
                mDaos.put(clazz, dao);
            }
            return (D) dao;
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
