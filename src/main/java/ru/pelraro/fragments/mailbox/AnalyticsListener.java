/*
 * Callbacks for reporting usage: tracking start, screens opening and closing, sent messages with
 * recipient and attachment counts, and per-folder item counts.
 */
package ru.pelraro.fragments.mailbox;

public interface AnalyticsListener {
    void onTrackingStarted();

    void onScreenOpened(String screenName);

    void onMessageSent(String senderLogin, String senderName, int toCount, int withAttaches, String attachesSize);

    void onItemsCounted(String folderId, int itemsCount, int filteredItemsCount);

    void onScreenClosed(String screenName);
}
