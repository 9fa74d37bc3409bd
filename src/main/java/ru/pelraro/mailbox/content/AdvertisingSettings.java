package ru.pelraro.mailbox.content;

/**
 * How banners are injected into the mail list.
 */
public interface AdvertisingSettings {

    /**
     * The list position of the first banner.
     */
    int getFirstPosition();

    /**
     * The number of letters between two banners.
     */
    int getInterval();

    /**
     * The fewest letters a list needs to get banners.
     */
    int getLetterInjectionMin();

    /**
     * How many positions ahead of the visible ones banners are loaded.
     */
    int getPrefetchDistance();
}
