/*
 * Receives either a loaded configuration or a bare failure signal with no error detail.
 */
package ru.pelraro.config;

import ru.pelraro.mailbox.content.Configuration;

public interface ConfigurationReceiver {

    void onFailed();

    void onConfigurationReceived(Configuration configuration);
}
