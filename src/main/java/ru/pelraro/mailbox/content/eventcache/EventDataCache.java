/*
 * Contract for caches that wrap a listener, replay stored events and reset.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.util.log.Log;

public interface EventDataCache<L> {

    L createCachedListener(Log log, L listener);

    void notifyOfCachedData(Log log, L listener);

    void clear(Log log);
}
