package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The load of one page of a folder's mixed list (messages and threads together). Folders the
 * merge finds changed, other than this one, are loaded next by child commands.
 *
 * @param <T> the item of the list
 */
public abstract class BaseMailboxCommand<T extends Identifier<String>> extends CheckNewItemsBase<T, Long, MailBoxFolder> {

    public BaseMailboxCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    protected void setLastModified(MailBoxFolder container, long lastModified) {
        container.setServerLastModified(lastModified);
    }

    /**
     * The folders as stored after the merge: the loaded folder takes their counters.
     */
    protected void onFoldersUpdated(List<MailBoxFolder> folders) {
        onContainersReceived(folders);
    }

    /**
     * Called with the changed folders other than the container; queues their loads.
     */
    void onMergeComplete(Collection<MailBoxFolder> changedFolders) {
        List<Long> ids = new ArrayList<>();
        for (MailBoxFolder folder : changedFolders) {
            ids.add(folder.getId());
        }
        for (Command command : createChildCommands(ids, Collections.<String>emptyList())) {
            addCommand(command);
        }
    }
}
