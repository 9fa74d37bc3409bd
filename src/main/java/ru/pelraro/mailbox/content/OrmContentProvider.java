package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A provider that owns the ORMLite helper of its database. The helper is made in onCreate and
 * found by authority through getDataBaseHelper; rows are read through DAOs, not through the
 * provider's query/insert/update/delete.
 */
public abstract class OrmContentProvider extends ContentProvider {

    private static final Map<String, OrmContentProvider> sProviders = new HashMap<String, OrmContentProvider>();

    private volatile OrmLiteSqliteOpenHelper mHelper;

    public abstract OrmLiteSqliteOpenHelper initHelper();

    @Override
    public boolean onCreate() {
        mHelper = initHelper();
        return true;
    }

    @Override
    public void attachInfo(Context context, android.content.pm.ProviderInfo info) {
        super.attachInfo(context, info);
        if (info != null && info.authority != null) {
            synchronized (sProviders) {
                sProviders.put(info.authority, this);
            }
        }
    }

    public OrmLiteSqliteOpenHelper getHelper() {
        return mHelper;
    }

    /**
     * The provider of the authority is started if the system has not done it yet.
     */
    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        return getProvider(context, authority).getHelper();
    }

    /**
     * Closes the helper of the authority and opens a new one over the same file, e.g. after the
     * file was replaced.
     */
    public static OrmLiteSqliteOpenHelper reopenDatabase(Context context, String authority) {
        OrmContentProvider provider = getProvider(context, authority);
        synchronized (provider) {
            OrmLiteSqliteOpenHelper old = provider.mHelper;
            if (old != null) {
                old.close();
            }
            provider.mHelper = provider.initHelper();
            return provider.mHelper;
        }
    }

    private static OrmContentProvider getProvider(Context context, String authority) {
        synchronized (sProviders) {
            OrmContentProvider provider = sProviders.get(authority);
            if (provider != null) {
                return provider;
            }
        }
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        if (client == null) {
            throw new IllegalStateException("No provider for " + authority);
        }
        try {
            return (OrmContentProvider) client.getLocalContentProvider();
        } finally {
            client.release();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Rows are read through DAOs: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Rows are written through DAOs: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are deleted through DAOs: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are written through DAOs: " + uri);
    }
}
