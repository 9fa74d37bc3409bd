/*
 * Tracks one mail thread inside one folder. Each load reads the folder's thread representations
 * from the cache and, on the main thread, sends the one whose thread id matches. It then sends the
 * thread's message count. `observe` stores the callback, loads once, and then subscribes to
 * changes in thread representations, folders and meta threads. Each such change repeats the load.
 * `release` drops the subscription. All data-manager calls run through the inherited `access`
 * wrapper.
 */
package ru.pelraro.mailbox.content.usecase;

import java.util.List;

import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.UseCaseAccessor;

public class LoadRepresentationUseCase extends AccessUseCase implements ContentObserver, UseCase<LoadRepresentationUseCase.Listener> {

    private final DataManager mDataManager;
    private final ObservableContent mObservableContent;
    private final String mThreadId;
    private final Long mFolderId;
    private DataManager.Callback<Listener> mCallback;

    public LoadRepresentationUseCase(DataManager dataManager, ObservableContent observableContent, UseCaseAccessor accessor,
                                     Long folderId, String threadId) {
        super(accessor);
        mDataManager = dataManager;
        mObservableContent = observableContent;
        mFolderId = folderId;
        mThreadId = threadId;
    }

    @Override
    public void observe(DataManager.Callback<Listener> callback) {
        // The callback is stored first, because the load that follows dispatches through it.
        mCallback = callback;
        // The first load starts before subscribing, so a change that lands between the two only
        // shows up on the next notification.
        loadRepresentationsSafely();
        mObservableContent.observe(this);
    }

    @Override
    public void release() {
        mObservableContent.release(this);
    }

    @Override
    public String[] getContentTypes() {
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_thread_representation",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.meta_threads"
        };
    }

    @Override
    public void onContentChanged() {
        loadRepresentationsSafely();
    }

    private void loadRepresentationsSafely() {
        access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                loadRepresentations(holder);
            }
        });
    }

    private void loadRepresentations(AccessCallBackHolder holder) throws AccessibilityException {
        // Reads the folder's cached thread list with the access holder attached. The list is
        // delivered asynchronously to the observer below.
        mDataManager.getThreadsLoader().getFromCache(mFolderId)
                .withAccessCallBack(holder)
                .limit(0)
                .load()
                .observe(ThreadSchedulers.mainThread(), new ArbiterCallback<List<MailThreadRepresentation>>() {
                    @Override
                    public void onDone(List<MailThreadRepresentation> mailThreadRepresentations) {
                        selectRepresentations(mailThreadRepresentations);
                    }
                });
    }

    private void selectRepresentations(List<MailThreadRepresentation> representations) {
        // Only the first representation whose thread id equals `mThreadId` is sent. An empty list
        // or no match sends no representation.
        for (final MailThreadRepresentation item : representations) {
            if (item.getMailThread().getId().equals(mThreadId)) {
                mCallback.handle(new DataManager.Call<Listener>() {
                    @Override
                    public void call(Listener callback) {
                        callback.onUpdateRepresentation(item);
                    }
                });
                break;
            }
        }
        // The message count is requested whether or not a matching representation was found. A
        // list without the thread therefore still produces a count update.
        access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                loadMessagesInThreadCount();
            }
        });
    }

    private void loadMessagesInThreadCount() throws AccessibilityException {
        // Synchronous: the thread-messages loader's refresh for this thread is asked for its
        // count, and that number is sent as-is.
        final int count = mDataManager.getThreadMessagesLoader().refresh(mThreadId).countOf();
        mCallback.handle(new DataManager.Call<Listener>() {
            @Override
            public void call(Listener callback) {
                callback.onUpdateMessagesInThreadCount(count);
            }
        });
    }

    public interface Listener {
        void onUpdateMessagesInThreadCount(int messagesInThreadCount);
        void onUpdateRepresentation(MailThreadRepresentation representation);
    }
}
