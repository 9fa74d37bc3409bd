/*
 * Ties a fragment that is also a counter Receiver to the unread counter use case: it gets the use
 * case from the data manager, starts with a fresh CalculateCounterCache, and forwards each counter
 * update to the fragment.
 */
package ru.pelraro.mailbox.content.event;

import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.eventcache.CalculateCounterCache;
import ru.pelraro.mailbox.content.usecase.CalculateCounterUseCase;

/**
 * Keeps a fragment informed of the unread counters.
 */
public class CalculateCounterEvent<T extends AbstractAccessFragment & CalculateCounterEvent.Receiver>
        extends FragmentUseCaseEvent<T, CalculateCounterUseCase.Listener, CalculateCounterUseCase> {

    private static final long serialVersionUID = 4925118457033518235L;

    public CalculateCounterEvent(T owner) {
        // Each event gets its own new cache instance.
        super(owner, new CalculateCounterCache());
    }

    @Override
    protected CalculateCounterUseCase createUseCase(AccessCallBackHolder callBackHolder, DataManager dataManager) {
        return dataManager.calculateUnreadCounter(callBackHolder);
    }

    @Override
    protected CalculateCounterUseCase.Listener createListener(@NonNull final T owner) {
        // The cast to Receiver cannot fail, because T is bound to both the fragment type and
        // Receiver.
        return new CalculateCounterUseCase.Listener() {
            @Override
            public void onUpdateCounter(CalculateCounterUseCase.Counters counters) {
                ((Receiver) owner).onCountersUpdated(counters);
            }
        };
    }

    public interface Receiver {
        void onCountersUpdated(CalculateCounterUseCase.Counters counters);
    }
}
