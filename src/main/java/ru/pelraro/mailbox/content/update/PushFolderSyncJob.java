/*
 * A scheduled job that syncs a set of folders, each identified by folder id and profile id. The
 * constructor copies the entries into its own HashSet, which drops duplicates and isolates the job
 * from later changes to the caller's set. createCommand builds a PushSyncCommand group with one
 * SyncPushesFolderCommand per entry, each given this group as its PushSyncExecutor. syncFolder
 * adds a server request for a background sync-messages command to a group and passes its
 * completion status to a callback. Jobs with equal entry sets are equal.
 */
package ru.pelraro.mailbox.content.update;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.NotifyingCommandGroup;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.scheduling.Job;

public class PushFolderSyncJob extends Job {

    private static final long serialVersionUID = -6100179455786331571L;
    private final Set<SyncEntry> mSyncEntries;

    /**
     *
     * @param syncEntries collection of data which has to be synced
     */
    public PushFolderSyncJob(@NonNull Set<SyncEntry> syncEntries) {
        super("PushFolderSyncJob");
        // A defensive copy; duplicate entries collapse because SyncEntry has value equality.
        mSyncEntries = new HashSet<>(syncEntries);
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        // The cast goes through the raw Command type to fit the job's generic return type.
        return (Command<?, CommandStatus<?>>) (Command) new PushSyncCommand(context, mSyncEntries);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PushFolderSyncJob that = (PushFolderSyncJob) o;

        return mSyncEntries != null ? mSyncEntries.equals(that.mSyncEntries) : that.mSyncEntries == null;

    }

    @Override
    public int hashCode() {
        return mSyncEntries != null ? mSyncEntries.hashCode() : 0;
    }

    /**
     * A value object holding folder id and profile id. Its equals and hashCode let the HashSet in
     * the job deduplicate entries, and it is Serializable together with the job.
     */
    public static class SyncEntry implements Serializable {
        private static final long serialVersionUID = 5171899330725128724L;
        private final long mFolderId;
        private final String mProfileId;

        /**
         * @param folderId providing identity of folder to be synced
         * @param profileId providing identity of profile (account) to whom folder belongs
         */
        public SyncEntry(long folderId, @NonNull String profileId) {
            mFolderId = folderId;
            mProfileId = profileId;
        }

        long getFolderId() {
            return mFolderId;
        }

        @NonNull
        String getProfileId() {
            return mProfileId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SyncEntry syncEntry = (SyncEntry) o;

            if (mFolderId != syncEntry.mFolderId) {
                return false;
            }
            return mProfileId != null ? mProfileId.equals(syncEntry.mProfileId) : syncEntry.mProfileId == null;

        }

        @Override
        public int hashCode() {
            // Folds the 64-bit folder id into an int by XOR-ing its high and low halves, then
            // mixes in the profile id.
            int result = (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + (mProfileId != null ? mProfileId.hashCode() : 0);
            return result;
        }
    }

    private static class PushSyncCommand extends NotifyingCommandGroup implements PushSyncExecutor {
        private final Context mContext;
        private final LoadMailsCommandFactory mSyncCommandBuilder;

        PushSyncCommand(@NonNull Context context, @NonNull Set<SyncEntry> params) {
            mContext = context;
            // Built once with the BACKGROUND initiator and shared by every syncFolder call on this
            // group.
            mSyncCommandBuilder = LoadMailsCommandFactory.from(context).withInitiator(RequestInitiator.BACKGROUND);
            for (SyncEntry entry : params) {
                // One child command per entry. The HashSet does not fix an iteration order, so the
                // children are added in no particular order.
                addCommand(new SyncPushesFolderCommand(context, entry.getFolderId(), entry.getProfileId(), PushSyncCommand.this));
            }
        }

        @Nullable
        @Override
        protected Object onExecute(CommandExecutors executors) {
            // The result is set to OK after the children run, and the value returned by
            // super.onExecute is ignored.
            super.onExecute(executors);
            setResult(new CommandStatus.OK<>());
            return getResult();
        }

        @Override
        public void syncFolder(LoadMailsParams<Long> folderParams, NotifyingCommandGroup commandGroup, final Callback callback) {
            SyncMessagesCommand cmd = mSyncCommandBuilder.createSyncMessagesCmd(folderParams);
            commandGroup.addCommand(
                    CommandRequestFactory.createRequest(mContext, folderParams.getMailboxContext(), cmd),
                    new NotifyingCommandGroup.CompletionListener<CommandRequestFactory, Object>() {
                        @Override
                        public void onCommandComplete(NotifyingCommandGroup.GroupHandle group, CommandRequestFactory commandRequestFactory, Object status) {
                            // Nothing is reported when the callback is null or the status is not a
                            // CommandStatus.
                            if (callback != null && status instanceof CommandStatus) {
                                callback.onSyncCompleted((CommandStatus<?>) status);
                            }
                        }
                    }
            );
        }
    }
}
