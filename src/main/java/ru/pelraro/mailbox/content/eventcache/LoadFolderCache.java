/*
 * Caches the latest folder list for LoadFoldersUseCase listeners and forwards a new list only when
 * it differs from the stored one. createCachedListener returns a wrapper feeding mFolders,
 * notifyOfCachedData replays the stored list to a new listener, and clear forgets it.
 */
package ru.pelraro.mailbox.content.eventcache;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.eventcache.descriptor.FolderDescriptor;
import ru.pelraro.mailbox.content.eventcache.descriptor.ListFieldDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadFoldersUseCase;
import ru.pelraro.mailbox.content.usecase.LoadFoldersUseCase.Listener;
import ru.pelraro.util.log.Log;

public class LoadFolderCache implements EventDataCache<LoadFoldersUseCase.Listener> {

    /**
     * Hashing, equality and copying of the list go through ListFieldDescriptor, which is built
     * around a FolderDescriptor rather than relying on the list's own equals.
     */
    private final CacheField<List<MailBoxFolder>, Listener> mFolders = new CacheField<List<MailBoxFolder>, LoadFoldersUseCase.Listener>("folders",
                    new ListFieldDescriptor(new FolderDescriptor()),
                    new Updater<List<MailBoxFolder>, Listener>() {
                        @Override
                        public void update(Listener listener, List<MailBoxFolder> value) {
                            listener.onFoldersUpdated(value);
                        }
                    });

    @Override
    public Listener createCachedListener(final Log log, final Listener listener) {
        return new LoadFoldersUseCase.Listener() {
            @Override
            public void onFoldersUpdated(List<MailBoxFolder> foldersList) {
                // Called by the use case; the original listener hears of the list only if mFolders
                // reports a change.
                mFolders.update(log, listener, foldersList);
            }
        };
    }

    @Override
    public void notifyOfCachedData(Log log, Listener listener) {
        mFolders.updateCached(log, listener);
    }

    @Override
    public void clear(Log log) {
        mFolders.clear(log);
    }
}
