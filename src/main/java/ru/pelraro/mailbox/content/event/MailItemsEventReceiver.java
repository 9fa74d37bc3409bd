package ru.pelraro.mailbox.content.event;

import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.RefreshResult;

/**
 * Receives the results of a mail list event; R is the list type the event delivers.
 */
public interface MailItemsEventReceiver<R> {

    void onUpdateHeadersLoaded(R items, int count);

    void onUpdateCounter(long counter);

    void onUpdateMailListState(MailItemListState state);

    void onUpdateKeepOnAppending(boolean keepOnAppending);

    void onUpdateRefreshState(boolean isRefreshing);

    void onRefreshFailed();

    void onUpdateLastRefreshResult(RefreshResult refreshResult);
}
