/*
 * Gets helper state by integer id and saves thread helper settings.
 */
package ru.pelraro.config;

import ru.pelraro.helpers.HelperState;
import ru.pelraro.helpers.ThreadHelperSettings;

public interface HelperProvider {

    HelperState getHelper(int helper);

    void saveHelper(ThreadHelperSettings settings);
}
