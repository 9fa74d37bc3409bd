/*
 * Loads a single thread representation, picked by folder id and thread id, on behalf of a fragment
 * that implements Receiver. createUseCase asks the data manager for a loader built from the stored
 * Params. createListener returns a listener that passes each representation update and each thread
 * message count straight to the owner's Receiver methods. The constructor hands a
 * LoadRepresentationCache to the base event.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.eventcache.LoadRepresentationCache;
import ru.pelraro.mailbox.content.usecase.LoadRepresentationUseCase;

public class LoadRepresentationEvent<T extends AbstractAccessFragment & LoadRepresentationEvent.Receiver> extends FragmentUseCaseEvent<T, LoadRepresentationUseCase.Listener, LoadRepresentationUseCase> {
    private static final long serialVersionUID = -7267688888436541404L;

    /**
     * Folder id and thread id that every use case created by this event is built from.
     */
    private final Params mParams;

    public LoadRepresentationEvent(T owner, Params params) {
        super(owner, new LoadRepresentationCache());
        mParams = params;
    }

    @Override
    protected LoadRepresentationUseCase createUseCase(AccessCallBackHolder holder, DataManager dataManager) {
        // The constructor does not check params, so a null Params fails here with a
        // NullPointerException.
        return dataManager.loadRepresentation(holder, mParams.getFolderId(), mParams.getThreadId());
    }

    @NonNull
    @Override
    protected LoadRepresentationUseCase.Listener createListener(@NonNull T owner) {
        // The bound on T already makes the owner a Receiver, so neither cast can fail; each
        // callback forwards its value unchanged.
        return new LoadRepresentationUseCase.Listener() {
            @Override
            public void onUpdateRepresentation(MailThreadRepresentation representation) {
                ((Receiver) owner).onRepresentationUpdated(representation);
            }
            @Override
            public void onUpdateMessagesInThreadCount(int count) {
                ((Receiver) owner).onMessagesInThreadCountUpdated(count);
            }
        };
    }

    /**
     * Request key for one representation; it is Serializable, like the event that holds it.
     */
    public static class Params implements Serializable {
        private static final long serialVersionUID = 2143926350101417633L;

        private final long mFolderId;
        private final String mThreadId;

        public Params(long folderId, String threadId) {
            mFolderId = folderId;
            mThreadId = threadId;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public String getThreadId() {
            return mThreadId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            Params params = (Params) o;

            // Folder ids must match and thread ids must be equal or both null, so two requests for
            // the same thread compare equal and hash alike.
            return mFolderId == params.mFolderId && Objects.equals(mThreadId, params.mThreadId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mFolderId, mThreadId);
        }
    }

    /**
     * Implemented by the owning fragment to receive the loaded representation and the number of
     * messages in its thread.
     */
    public interface Receiver {
        void onRepresentationUpdated(MailThreadRepresentation representation);

        void onMessagesInThreadCountUpdated(int messagesInThreadCount);
    }
}
