package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

/**
 * Answers "cannot resolve folder" for a host without a screen: the folder is gone, so the
 * notifications of the active account about that folder are removed.
 */
@LogConfig(logLevel = Level.D, logTag = "FolderResolveProcessor")
public class FolderResolveProcessor {

    private static final Log LOG = Log.getLog(FolderResolveProcessor.class);

    private Host mHost;

    public void setHost(Host host) {
        mHost = host;
    }

    public void onCannotResolveFolder(long folderId) {
        LOG.w("Cannot resolve folder " + folderId);
        if (mHost == null) {
            return;
        }
        Context context = mHost.getContext();
        String login = CommonDataManager.from(context).getActiveLogin();
        if (login != null) {
            NotificationHandler.from(context).clearNotification(
                    new ClearNotificationParams.Builder(login).setFolderId(folderId).build());
        }
    }

    public interface Host {
        Context getContext();
    }
}
