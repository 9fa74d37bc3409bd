/*
 * Loads the bundled configuration asset and exposes it as a set of configuration entries. The
 * constructor queues one asset-load command. After the base group has executed it, a non-null
 * result is filed under RB in the entry collection, and that collection becomes the group's
 * result.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;

public class ConfigurationCommandGroup extends CommandGroup {

    private ConfigurationEntries storage = new ConfigurationEntries();

    public ConfigurationCommandGroup(Context context) {
        addCommand(new LoadEtalonConfigCommand(context, "configuration.json"));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        // The base group runs the command first, and its returned value is checked afterwards, so
        // a failed or empty load (null) leaves the group result unset.
        Object result = super.onExecuteCommand(command, executors);
        if (command instanceof LoadEtalonConfigCommand && result != null) {
            LoadEtalonConfigCommand configCmd = (LoadEtalonConfigCommand) command;
            if (configCmd.getParams().equals("configuration.json")) {
                storage.addEntry(ConfigurationType.RB, configCmd.getResult());
                setResult(storage);
            }
        }
        return (R) result;
    }
}
