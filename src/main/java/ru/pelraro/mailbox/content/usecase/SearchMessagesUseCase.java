/*
 * Search results are paged through the shared list-loading flow, with the search loader supplied
 * by the data manager. While a page request is still pending, each new page request is widened
 * back to the offset of the earlier one. The shift is cleared when a request completes or the list
 * is reloaded.
 */
package ru.pelraro.mailbox.content.usecase;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.UseCaseAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class SearchMessagesUseCase extends LoadConcreteListUseCase<MailMessage, MailboxSearch> {

    /**
     * Offset of the previous page request that is still pending, or 0 once a request completes or
     * the list is reloaded.
     */
    private int mOfflineOffset;

    public SearchMessagesUseCase(CommonDataManager dataManager, ObservableContent observableContent, UseCaseAccessor accessor, int limit, MailboxSearch additionalData, boolean isGoneDataSetChanged) {
        super(observableContent, accessor, dataManager, dataManager.getSearchLoader(), limit, additionalData, isGoneDataSetChanged);
    }

    @Override
    protected void loadMoreInternal(int requestOffset, int requestLimit) {
        // A request below the pending offset lowers the shift to that offset, so requestOffset -
        // mOfflineOffset never goes negative.
        if (mOfflineOffset > requestOffset) {
            mOfflineOffset = requestOffset;
        }
        // Example: pending offset 20, then request (40, 20) becomes (20, 40), covering both pages
        // in one call.
        super.loadMoreInternal(requestOffset - mOfflineOffset, requestLimit + mOfflineOffset);
        mOfflineOffset = requestOffset;
    }

    @Override
    public void onRequestCompleted() {
        // Once a request completes, later requests go to the loader with their own offset and
        // limit.
        mOfflineOffset = 0;
    }

    @Override
    public void load() {
        setOffset(0);
        // Both counters are reset before the parent load, so the fresh load starts at offset 0
        // with no widening.
        mOfflineOffset = 0;
        super.load();
    }
}
