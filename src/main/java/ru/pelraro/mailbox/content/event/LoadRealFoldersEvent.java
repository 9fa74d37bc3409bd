/*
 * Connects a dialog fragment that is also a Receiver to the folder loading use case, with a fresh
 * LoadFolderCache for each event. The listener filters each folder update before it reaches the
 * dialog, so the dialog only ever gets a filtered copy, never the list the use case delivered.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.eventcache.LoadFolderCache;
import ru.pelraro.mailbox.content.usecase.LoadFoldersUseCase;

/**
 * Loads the folders for a folder picker dialog, synced with the server; only real folders are
 * passed on, the virtual ones (all unread, all flagged, with attachments) are left out.
 */
public class LoadRealFoldersEvent<T extends AbstractAccessDialogFragment & LoadRealFoldersEvent.Receiver>
        extends FragmentUseCaseEvent<T, LoadFoldersUseCase.Listener, LoadFoldersUseCase> {

    private static final long serialVersionUID = 2306975142279151683L;

    public LoadRealFoldersEvent(T owner) {
        super(owner, new LoadFolderCache());
    }

    @Override
    protected LoadFoldersUseCase createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager) {
        return dataManager.loadFolders(callBackHolder, true);
    }

    @Override
    protected LoadFoldersUseCase.Listener createListener(@NonNull final T owner) {
        return new LoadFoldersUseCase.Listener() {
            @Override
            public void onFoldersUpdated(List<MailBoxFolder> folders) {
                // Builds a new list that keeps the input order and drops each folder isVirtual
                // reports true for; e.g. [Inbox, Unread, Sent] with Unread virtual gives [Inbox,
                // Sent]. An empty update, or one made only of virtual folders, still reaches the
                // receiver as an empty list.
                List<MailBoxFolder> realFolders = new ArrayList<>();
                for (MailBoxFolder folder : folders) {
                    if (!MailBoxFolder.isVirtual(folder)) {
                        realFolders.add(folder);
                    }
                }
                ((Receiver) owner).onFoldersUpdated(realFolders);
            }
        };
    }

    public interface Receiver {
        void onFoldersUpdated(List<MailBoxFolder> folders);
    }
}
