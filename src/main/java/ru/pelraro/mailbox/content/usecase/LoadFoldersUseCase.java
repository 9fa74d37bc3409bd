package ru.pelraro.mailbox.content.usecase;

import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.UseCaseAccessor;

/**
 * Publishes the folder list (real folders followed by the virtual ones) on observe and on every
 * folder change. With fullSync the folders are also requested from the server once.
 */
public class LoadFoldersUseCase extends AccessUseCase implements ContentObserver, UseCase<LoadFoldersUseCase.Listener> {

    private final DataManager mDataManager;
    private final ObservableContent mObservableContent;
    private boolean mNeedSync;
    private DataManager.Callback<Listener> mCallback;

    public LoadFoldersUseCase(DataManager dataManager, ObservableContent observableContent, UseCaseAccessor accessor,
                              boolean fullSync) {
        super(accessor);
        mDataManager = dataManager;
        mObservableContent = observableContent;
        mNeedSync = fullSync;
    }

    @Override
    public void observe(DataManager.Callback<Listener> callback) {
        mCallback = callback;
        loadFoldersSafely();
        mObservableContent.observe(this);
        // Only the first observe syncs; later ones (after a re-attach) read the cache.
        if (mNeedSync) {
            mNeedSync = false;
            mDataManager.refreshFolders();
        }
    }

    @Override
    public void release() {
        mObservableContent.release(this);
    }

    @Override
    public String[] getContentTypes() {
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.folder"
        };
    }

    @Override
    public void onContentChanged() {
        loadFoldersSafely();
    }

    private void loadFoldersSafely() {
        access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                final List<MailBoxFolder> folders = mDataManager.getAllFolders(holder);
                mCallback.handle(new DataManager.Call<Listener>() {
                    @Override
                    public void call(Listener callback) {
                        callback.onFoldersUpdated(folders);
                    }
                });
            }
        });
    }

    public interface Listener {
        void onFoldersUpdated(List<MailBoxFolder> folders);
    }
}
