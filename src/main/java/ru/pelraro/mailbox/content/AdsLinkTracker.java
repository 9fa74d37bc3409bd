package ru.pelraro.mailbox.content;

/**
 * Follows an ad tracking link and opens where it leads, falling back to the given package's page.
 */
public interface AdsLinkTracker {

    AdsLinkTracker open(String packageName);
}
