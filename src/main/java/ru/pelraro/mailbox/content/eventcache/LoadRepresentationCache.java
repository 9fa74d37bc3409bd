/*
 * Caches two independent events of LoadRepresentationUseCase: the thread representation and the
 * count of messages in the thread. The wrapper from createCachedListener routes each callback to
 * its own CacheField. A change in one value therefore notifies the listener without resending the
 * other. notifyOfCachedData replays both, representation first, skipping any field not yet set,
 * and clear resets both.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.eventcache.descriptor.RepresentationDescriptor;
import ru.pelraro.mailbox.content.usecase.LoadRepresentationUseCase;
import ru.pelraro.util.log.Log;

public class LoadRepresentationCache implements EventDataCache<LoadRepresentationUseCase.Listener> {

    /**
     * Hashed, compared and copied through RepresentationDescriptor.
     */
    private final CacheField<MailThreadRepresentation, LoadRepresentationUseCase.Listener>
            mRepresentation = new CacheField<MailThreadRepresentation,
                        LoadRepresentationUseCase.Listener>("representation",
                new RepresentationDescriptor(),
                new Updater<MailThreadRepresentation, LoadRepresentationUseCase.Listener>() {
                    @Override
                    public void update(LoadRepresentationUseCase.Listener listener,
                                       MailThreadRepresentation value) {
                        listener.onUpdateRepresentation(value);
                    }
                }
        );

    /**
     * Kept separate from mRepresentation so that a count change does not resend the
     * representation; it uses BaseFieldDescriptor.
     */
    private final CacheField<Integer, LoadRepresentationUseCase.Listener>
            mMessagesInThreadCount = new CacheField<Integer, LoadRepresentationUseCase.Listener>(
                "counter in thread",
                new Updater<Integer, LoadRepresentationUseCase.Listener>() {
                    @Override
                    public void update(LoadRepresentationUseCase.Listener listener,
                                       Integer value) {
                        listener.onUpdateMessagesInThreadCount(value);
                    }
                });

    @Override
    public LoadRepresentationUseCase.Listener createCachedListener(final Log log,
            final LoadRepresentationUseCase.Listener listener) {
        return new LoadRepresentationUseCase.Listener() {
            @Override
            public void onUpdateRepresentation(MailThreadRepresentation representation) {
                mRepresentation.update(log, listener, representation);
            }

            @Override
            public void onUpdateMessagesInThreadCount(int thread) {
                // The primitive int is boxed to Integer here to match the field's type.
                mMessagesInThreadCount.update(log, listener, thread);
            }
        };
    }

    @Override
    public void notifyOfCachedData(Log log, LoadRepresentationUseCase.Listener listener) {
        // This order fixes the order in which a newly attached listener receives the replayed
        // values.
        mRepresentation.updateCached(log, listener);
        mMessagesInThreadCount.updateCached(log, listener);
    }

    @Override
    public void clear(Log log) {
        mRepresentation.clear(log);
        mMessagesInThreadCount.clear(log);
    }


}
