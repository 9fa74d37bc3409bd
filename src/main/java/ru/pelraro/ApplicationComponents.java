package ru.pelraro;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.utils.Locator;

/**
 * What the application object hands to the rest of the code.
 */
public interface ApplicationComponents {

    Locator getLocator();

    AccountManagerWrapper getAccountManagerWrapper();

    AnalyticsTracker getAnalyticsLogger();
}
