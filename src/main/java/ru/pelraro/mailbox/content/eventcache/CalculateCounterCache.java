/*
 * Caches the latest Counters event for CalculateCounterUseCase listeners. The wrapper returned by
 * createCachedListener passes each value through one CacheField, which forwards it only when it
 * changed. notifyOfCachedData replays the stored value to a newly attached listener.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.mailbox.content.usecase.CalculateCounterUseCase;
import ru.pelraro.mailbox.content.usecase.CalculateCounterUseCase.Counters;
import ru.pelraro.mailbox.content.usecase.CalculateCounterUseCase.Listener;
import ru.pelraro.util.log.Log;

public class CalculateCounterCache implements EventDataCache<CalculateCounterUseCase.Listener> {

    private final CacheField<Counters, Listener> mCounters =
            new CacheField<Counters, Listener>("counters",
                    new Updater<Counters, Listener>() {
                        @Override
                        public void update(Listener listener, Counters value) {
                            listener.onUpdateCounter(value);
                        }
                    });

    /**
     * The returned wrapper captures log and listener, but every wrapper from this cache shares the
     * one mCounters field. A value seen through any wrapper is therefore the cached value for all
     * of them.
     */
    @Override
    public Listener createCachedListener(final Log log, final Listener listener) {
        return new Listener() {
            @Override
            public void onUpdateCounter(Counters counters) {
                mCounters.update(log, listener, counters);
            }
        };
    }

    @Override
    public void notifyOfCachedData(Log log, Listener listener) {
        mCounters.updateCached(log, listener);
    }

    @Override
    public void clear(Log log) {
        mCounters.clear(log);
    }
}
