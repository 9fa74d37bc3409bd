/*
 * Narrows the base cleaner to one folder of a profile. deleteAction runs a folder-scoped push
 * command and adds the returned items to a synchronized set that keeps insertion order.
 * updateAction passes a snapshot of that set to updateNotificationBarSilently and does not hide
 * the summary. clear calls deleteAction before updateAction, so the refresh sees items gathered by
 * this run and by any earlier run on the same instance.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInFolder;
import ru.pelraro.mailbox.cmd.database.PushDbResultHandler;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class FolderNotificationCleaner extends BaseNotificationCleaner {

    private final long mFolderId;
    /**
     * Grows across calls and is never emptied; LinkedHashSet drops duplicates by equals and
     * hashCode and keeps the order in which items arrived.
     */
    private final Set<NewMailPush> mPushesForDelete;

    public FolderNotificationCleaner(Context context, NotificationUpdater notificationUpdater,
                                     String profileId, long folderId) {
        super(context, notificationUpdater, profileId);
        mFolderId = folderId;
        mPushesForDelete = Collections.synchronizedSet(new LinkedHashSet<NewMailPush>());
    }

    @Override
    protected void updateAction() {
        // Copying into a new list hands the updater a snapshot that later additions cannot change.
        getNotificationUpdater().updateNotificationBarSilently(getAccount(), new ArrayList<>(mPushesForDelete));
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> deleteAction() {
        GetPushDbCommandInFolder.FolderParams folderParams = new GetPushDbCommandInFolder.FolderParams(mProfileId, mFolderId);
        PushDbResultHandler pushDbResultHandler = new PushDbResultHandler();
        Context context = getContext();
        ArbiterProvider arbiter = ArbiterProvider.getArbiter(context);
        try {
            AsyncDbHandler.CommonResponse<NewMailPush, String> commonResponse = new GetPushDbCommandInFolder<NewMailPush, String>
                    (context, folderParams, pushDbResultHandler).execute(arbiter).get();
            // A null list is treated as empty so that addAll cannot fail; the response itself is
            // returned unchanged, so the base clear still judges its count.
            mPushesForDelete.addAll(commonResponse.getList() == null ? Collections.<NewMailPush>emptySet() : commonResponse.getList());
            return commonResponse;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new AsyncDbHandler.CommonResponse<>(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "FolderNotificationCleaner{" +
                "mFolderId=" + mFolderId +
                ", mPushesForDelete=" + mPushesForDelete +
                '}';
    }

}
