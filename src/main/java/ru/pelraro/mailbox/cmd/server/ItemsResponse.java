package ru.pelraro.mailbox.cmd.server;

import java.util.List;

/**
 * The answer of a list request: the items (messages, threads) of a page, the containers
 * (folders, threads) they are in, and when the list last changed on the server.
 */
public interface ItemsResponse<T, P> {

    List<T> getItems();

    List<P> getContainers();

    /**
     * Seconds since 1970 of the last change of the list on the server.
     */
    long getLastModified();

    /**
     * True when the containers carry only their counters, not their full data.
     */
    boolean isCountersOnly();
}
