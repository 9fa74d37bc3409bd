/*
 * Syncs one mail folder for a profile after a push, then refreshes push notifications when the
 * sync brought changes. The constructor starts the first sync itself, passing this command group
 * to the executor. If the server denies access to the folder, a database command added to this
 * group finds any folder the profile may open, and that folder is synced instead. The fallback
 * uses folder id 0 when no folder is found and refreshes notifications whatever its status.
 */
package ru.pelraro.mailbox.content.update;

import android.content.Context;

import ru.pelraro.mailbox.cmd.NotifyingCommandGroup;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.GetAnyAccessAllowedFolderCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NotificationHandler;

class SyncPushesFolderCommand extends NotifyingCommandGroup {

    private final long mFolderId;
    private final Context mContext;
    private final String mProfileId;
    private final CommonDataManager mDataManager;
    private final PushSyncExecutor mSyncExecutor;

    public SyncPushesFolderCommand(Context context, long folderId, String profileId, PushSyncExecutor executor) {
        // The application context is what the data manager, the database command and the
        // notification handler all receive.
        mContext = context.getApplicationContext();
        mFolderId = folderId;
        mProfileId = profileId;
        mDataManager = CommonDataManager.from(mContext);
        mSyncExecutor = executor;
        // Must stay last in the constructor, because the sync reads every field assigned above.
        startSyncMessage();
    }

    private void startSyncMessage() {
        MailboxContext mailboxContext = new BaseMailboxContext(mDataManager.getAccount(mProfileId));
        final LoadMailsParams params = new LoadMailsParams<>(mailboxContext, mFolderId, 0, 60);
        mSyncExecutor.syncFolder(params, this, new PushSyncExecutor.Callback() {
            @Override
            public void onSyncCompleted(CommandStatus<?> status) {
                // Access denied switches to the fallback path instead of refreshing.
                if (status instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
                    retrieveAnyOpenFolderId();
                } else if (status instanceof CommandStatus.OK && !(status instanceof CommandStatus.NOT_MODIFIED)) {
                    refreshNotifications();
                }
            }
        });
    }

    private void retrieveAnyOpenFolderId() {
        addCommand(new GetAnyAccessAllowedFolderCommand(mContext, mProfileId),
                new CompletionListener<GetAnyAccessAllowedFolderCommand, AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>>() {
                    @Override
                    public void onCommandComplete(GroupHandle result, GetAnyAccessAllowedFolderCommand cmd, AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> resp) {
                        // A null response or a missing folder both fall back to folder id 0.
                        if (resp != null && resp.getItem() != null) {
                            startDeniedSyncMessage(resp.getItem().getId());
                        } else {
                            startDeniedSyncMessage(0);
                        }
                    }
                });
    }

    private void startDeniedSyncMessage(long folderId) {
        MailboxContext mailboxContext = new BaseMailboxContext(mDataManager.getAccount(mProfileId));
        final LoadMailsParams params = new LoadMailsParams<>(mailboxContext, folderId, 0, 0);
        mSyncExecutor.syncFolder(params, this, new PushSyncExecutor.Callback() {
            @Override
            public void onSyncCompleted(CommandStatus<?> status) {
                // Refreshes whatever the status, so notifications are updated even when this
                // fallback sync fails.
                refreshNotifications();
            }
        });
    }

    private void refreshNotifications() {
        NotificationHandler.from(mContext).refreshNotification();
    }

}
