package ru.pelraro;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Configuration;

/**
 * Holds the configuration in use and the future of its refresh.
 */
public abstract class ConfigurationHolder {

    @NonNull
    public abstract Configuration getConfiguration();

    /**
     * Completes with the refreshed configuration, or at once when the one in use is fresh.
     */
    @NonNull
    public abstract CommandFuture<CommandStatus<Configuration>> getConfigurationFuture();
}
