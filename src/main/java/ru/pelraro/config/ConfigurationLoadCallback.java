/*
 * Base observer for a configuration load that turns the command status into one of three outcomes:
 * configuration updated, cancelled once unregistered, or error. Subclasses can override the empty
 * onCancelled and onError hooks.
 */
package ru.pelraro.config;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.content.Configuration;

public abstract class ConfigurationLoadCallback implements CommandFuture.CommandObserver<CommandStatus<Configuration>> {

    private boolean mIsRegistered = true;

    @Override
    public void onCancelled() {

    }

    @Override
    public final void onDone(CommandStatus<Configuration> status) {
        // A null or non-OK status always leads to onError, even after unregister; only an OK
        // status checks the registration flag, going to onCancelled when unregistered.
        if (status != null && NetworkCommand.statusOK(status)) {
            if (!mIsRegistered) {
                onCancelled();
            } else {
                onConfigurationUpdated(status.getData());
            }
        } else {
            onError(new LoadConfigurationException());
        }
    }

    @Override
    public void onError(Exception e) {

    }

    public void unregister() {
        mIsRegistered = false;
    }

    public abstract void onConfigurationUpdated(Configuration config);
}
