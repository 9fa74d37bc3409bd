/*
 * Merges a list of folders for one account with MergeFoldersGetChanged. When that merge succeeds,
 * it takes the folders from its response, removes the callback's current container, and passes the
 * rest to the callback's onMergeComplete. The owning command must pass every child result to
 * onCommandResult for this to happen.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFoldersGetChanged;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderMergeHandler<T extends Identifier<String>> {
    private final Context context;
    private final String account;
    private final BaseMailboxCommand<T> callback;

    public FolderMergeHandler(Context context, String account, BaseMailboxCommand<T> callback) {
        this.context = context;
        this.account = account;
        this.callback = callback;
    }

    public MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createFolderMergeCommand(List<MailBoxFolder> folders) {
        return new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(folders, account));
    }

    public <V> void onCommandResult(Command<?, V> command, V result) {
        // Other commands, and null or failed results, are ignored.
        if(isFolderMergeResult(command, result)) {
            List<MailBoxFolder> remainingFolders = ((AsyncDbHandler.CommonResponse) result).getList();
            // The response list is filtered in place, so the callback receives that same list
            // object.
            removeFolder(remainingFolders, callback.getContainer());
            //noinspection unchecked
            callback.onMergeComplete((Collection) remainingFolders);
        }
    }

    private <V> boolean isFolderMergeResult(Command<?, V> command, V result) {
        return command instanceof MergeFoldersGetChanged && result != null
                && !((AsyncDbHandler.CommonResponse) result).isFailed();
    }

    private void removeFolder(List<MailBoxFolder> remainingFolders, final MailBoxFolder folder) {
        // CollectionUtils.filter keeps the elements for which the predicate holds, so each folder
        // equal to the container is removed.
        CollectionUtils.filter(remainingFolders, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return isOtherFolder((MailBoxFolder) object);
            }

            public boolean isOtherFolder(MailBoxFolder item) {
                return !item.equals(folder);
            }
        });
    }
}
