/*
 * Links a fragment that is also a Receiver to the header info use case: the header info given at
 * construction is passed to the data manager each time the use case is created, and every update
 * the listener gets is handed on to the fragment.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.eventcache.LoadHeaderInfoCache;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.usecase.LoadHeaderInfoUseCase;

/**
 * Keeps a fragment's header in step with the message it shows.
 */
public class LoadHeaderInfoEvent<T extends AbstractAccessFragment & LoadHeaderInfoEvent.Receiver>
        extends FragmentUseCaseEvent<T, LoadHeaderInfoUseCase.Listener, LoadHeaderInfoUseCase> {

    private static final long serialVersionUID = -3140921847529468107L;

    /**
     * Fixed for the event's whole life; showing another message's header takes a new event.
     */
    private final HeaderInfo mHeaderInfo;

    public LoadHeaderInfoEvent(T owner, HeaderInfo headerInfo) {
        super(owner, new LoadHeaderInfoCache());
        mHeaderInfo = headerInfo;
    }

    @Override
    protected LoadHeaderInfoUseCase createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager) {
        return dataManager.loadHeaderInfo(callBackHolder, mHeaderInfo);
    }

    @Override
    protected LoadHeaderInfoUseCase.Listener createListener(@NonNull final T owner) {
        // Forwards the header info just as it was received, without copying or filtering it.
        return new LoadHeaderInfoUseCase.Listener() {
            @Override
            public void onUpdateHeaderInfo(HeaderInfo headerInfo) {
                ((Receiver) owner).onHeaderInfoUpdated(headerInfo);
            }
        };
    }

    public interface Receiver {
        void onHeaderInfoUpdated(HeaderInfo headerInfo);
    }
}
