package ru.pelraro.util;

import ru.pelraro.analytics.BaseAnalyticsLogger;

/**
 * Holds the event loggers that get the application's events; a logger whose logging was turned
 * off takes itself out.
 */
public interface EmailInAddressBookDialog {

    void unregister(BaseAnalyticsLogger logger);
}
