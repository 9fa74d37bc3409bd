/*
 * Loads folders for the mailbox screen through the data manager's loadFolders and keeps its
 * results in a LoadFolderCache. Each folder update is converted into entries by the view's data
 * source provider before it reaches the view listener.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.fragments.mailbox.MailboxScreenView;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.eventcache.LoadFolderCache;
import ru.pelraro.mailbox.content.usecase.LoadFoldersUseCase;

public class LoadFoldersEvent extends BasePresenterUseCaseEvent<LoadFoldersUseCase.Listener, LoadFoldersUseCase> {
    private static final long serialVersionUID = 6782936204837316901L;

    public LoadFoldersEvent(MailboxScreenView mailboxView) {
        // Each event gets its own new LoadFolderCache.
        super(mailboxView, new LoadFolderCache());
    }

    @Override
    protected LoadFoldersUseCase createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager) {
        // The second argument to loadFolders is always false for this event.
        return dataManager.loadFolders(callBackHolder, false);
    }

    @Override
    protected LoadFoldersUseCase.Listener createListener(@NonNull final MailboxScreenView owner) {
        return new LoadFoldersUseCase.Listener() {
            @Override
            public void onFoldersUpdated(List<MailBoxFolder> folders) {
                // The conversion runs on every update, using the provider of the owner this
                // listener was created for.
                List<MailBoxFolderEntry> entries = owner.getDataSourceProvider().toFolderEntries(folders);
                owner.getViewListener().onEntriesUpdated(entries);
            }
        };
    }
}
