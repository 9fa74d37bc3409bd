/*
 * Keeps the header of one message up to date, where the message is identified by the account name
 * and message id in the given `HeaderInfo`. `observe` first checks the cache and sends a header
 * built from any message found. It then subscribes to mail-message directory changes. Next it
 * either sends the passed header as-is or repeats the cache check. On that repeated check a miss
 * asks the server for up to 60 messages of the thread. Every later content change re-reads the
 * cache and sends a header only when the message is present. All cache and server calls run
 * through the inherited `access` wrapper.
 */
package ru.pelraro.mailbox.content.usecase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.UseCaseAccessor;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;

public class LoadHeaderInfoUseCase extends AccessUseCase implements ContentObserver, UseCase<LoadHeaderInfoUseCase.Listener> {

    private final ObservableContent mObservableContent;
    private final DataManager mDataManager;
    private HeaderInfo mHeaderInfo;
    private DataManager.Callback<Listener> mCallback;
    private boolean mNeedNotifyOfInitHeader;

    public LoadHeaderInfoUseCase(DataManager dataManager, ObservableContent observableContent,
                                 UseCaseAccessor accessor, HeaderInfo headerInfo) {
        super(accessor);
        mObservableContent = observableContent;
        mDataManager = dataManager;
        mHeaderInfo = headerInfo;
        // Computed once from the passed header. It decides whether `observe` can send that header
        // directly instead of looking the message up again.
        mNeedNotifyOfInitHeader = mHeaderInfo.isComparableWithMailMessage();
    }

    @Override
    public void observe(DataManager.Callback<Listener> callback) {
        mCallback = callback;
        // This cache check runs before the branch below. If the message is cached, the listener
        // gets a header built from it before the passed header is sent.
        loadItemsSafely(afterUpdateObserver());

        mObservableContent.observe(this);

        if (mNeedNotifyOfInitHeader) {
            // Cleared before sending, so the passed header goes out at most once. A later
            // `observe` call takes the cache path instead.
            mNeedNotifyOfInitHeader = false;
            notifyAboutUpdate(mHeaderInfo);
        } else {
            loadItemsSafely(firstTimeObserver());
        }
    }

    @Override
    public void release() {
        mObservableContent.release(this);
    }

    @Override
    public String[] getContentTypes() {
        return new String[]{
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message"
        };
    }

    @Override
    public void onContentChanged() {
        loadItemsSafely(afterUpdateObserver());
    }

    /**
     * Wraps the cache read in the inherited `access` call. `loadFromCache` declares
     * `AccessibilityException`, and that wrapper is where the exception goes.
     */
    private void loadItemsSafely(final CommandFuture.CommandObserver<MailMessage> observer) {
        access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                loadFromCache(observer);
            }
        });
    }

    /**
     * Used only on the first lookup. A null result means the message is not cached yet, so the
     * thread is fetched from the server instead of silently waiting.
     */
    private CommandFuture.CommandObserver<MailMessage> firstTimeObserver() {
        return new ArbiterCallback<MailMessage>() {
            @Override
            public void onDone(@Nullable MailMessage message) {
                if (message == null) {
                    loadMoreSafely();
                } else {
                    notifyAboutUpdate(message);
                }
            }
        };
    }

    /**
     * Null results are ignored here, so a cache miss after a change leaves the last sent header in
     * place.
     */
    private CommandFuture.CommandObserver<MailMessage> afterUpdateObserver() {
        return new ArbiterCallback<MailMessage>() {
            @Override
            public void onDone(@Nullable MailMessage message) {
                if (message != null) {
                    notifyAboutUpdate(message);
                }
            }
        };
    }

    private void notifyAboutUpdate(@NonNull MailMessage selectedMessage) {
        notifyAboutUpdate(HeaderInfoBuilder.createFromMessage(selectedMessage));
    }

    private void notifyAboutUpdate(@NonNull final HeaderInfo headerInfo) {
        mCallback.handle(new DataManager.Call<Listener>() {
            @Override
            public void call(Listener callback) {
                callback.onUpdateHeaderInfo(headerInfo);
            }
        });
    }

    private void loadFromCache(CommandFuture.CommandObserver<MailMessage> observer) throws AccessibilityException {
        // Synchronous: the observer is called directly with the cached message, or with null when
        // there is none.
        observer.onDone(mDataManager.getMessageFromCache(mHeaderInfo.getAccountName(), mHeaderInfo.getMailMessageId()));
    }

    private void loadMoreSafely() {
        access(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                loadMore(holder);
            }
        });
    }

    /**
     * Requests up to 60 messages of the message's thread, starting at offset 0, marked as a manual
     * request. The returned load is not observed. The message reaches the listener only when the
     * resulting content change re-runs the cache read.
     */
    private void loadMore(AccessCallBackHolder holder) throws AccessibilityException {
        mDataManager.getThreadMessagesLoader().getMore(mHeaderInfo.getThreadId(), 0)
                .withAccessCallBack(holder)
                .requestInitiator(RequestInitiator.MANUAL)
                .limit(60)
                .load();
    }

    /**
     * Returns the first message whose id equals the header's message id. Returns null for an empty
     * list or when nothing matches.
     */
    @Nullable
    private MailMessage selectMessage(List<MailMessage> messages) {
        for (MailMessage message : messages) {
            if (message.getId().equals(mHeaderInfo.getMailMessageId())) {
                return message;
            }
        }
        return null;
    }


    public interface Listener {
        void onUpdateHeaderInfo(HeaderInfo headerInfo);
    }
}
