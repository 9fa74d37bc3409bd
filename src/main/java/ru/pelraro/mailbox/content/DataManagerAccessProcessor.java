/*
 * Turns a data manager that is not ready into a deferred retry. onDataManagerNotReady picks the
 * given manager or the host's and registers an initialized listener on it, and that listener posts
 * the callback's onAccessed to the main looper. Without a manager or a callback the access is
 * cancelled at once, and the host is consulted only when no manager is passed.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Answers "data manager not ready" for a host without a screen: the access is retried once the
 * host's data manager has finished initializing, on the main thread.
 */
@LogConfig(logLevel = Level.D, logTag = "DataManagerAccessProcessor")
public class DataManagerAccessProcessor {

    private static final Log LOG = Log.getLog(DataManagerAccessProcessor.class);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Host mHost;

    public void setHost(Host host) {
        mHost = host;
    }

    public void onDataManagerNotReady(final AccessCallBack callBack, DataManager manager) {
        // A passed-in manager wins over the host's; with no host set, a null manager leaves
        // nothing to wait for.
        DataManager dataManager = manager != null ? manager : (mHost != null ? mHost.getDataManager() : null);
        if (dataManager == null || callBack == null) {
            LOG.w("Nothing to wait for, access is cancelled");
            if (callBack != null) {
                callBack.onCancelled();
            }
            return;
        }
        dataManager.addInitializedListener(new Runnable() {
            @Override
            public void run() {
                // The retry is posted rather than run inline, so onAccessed runs on the main
                // looper whatever thread fires the listener.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d("Data manager ready, access is retried");
                        callBack.onAccessed();
                    }
                });
            }
        });
    }

    public interface Host {
        DataManager getDataManager();
    }
}
