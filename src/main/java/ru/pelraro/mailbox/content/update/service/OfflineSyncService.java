package ru.pelraro.mailbox.content.update.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the {@link OfflineSyncAdapter} of the "com.my.mailbox.offline" authority.
 */
public class OfflineSyncService extends Service {

    private OfflineSyncAdapter mAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = new OfflineSyncAdapter(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAdapter.getSyncAdapterBinder();
    }
}
