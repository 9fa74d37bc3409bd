/*
 * Callbacks a mailbox screen exposes for refresh, paging, loading state, reset and change
 * notification.
 */
package ru.pelraro.fragments.mailbox.actions;

public interface MailboxStateListener {
	boolean isRefreshing();

	void refresh();

	boolean isCategoryPlateAllowed();

	boolean hasMore();

	void loadMore();

	boolean isLoading();

	void reset();

	void notifyChanged();
}
