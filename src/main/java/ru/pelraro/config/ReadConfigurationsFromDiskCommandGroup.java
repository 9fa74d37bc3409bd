/*
 * Reads several configuration types from app storage in one group and collects them by type. Each
 * requested type is resolved to a file path, recorded in a path-to-type map and given its own
 * disk-read command. As each command finishes, its non-null result is looked up by the command's
 * path and added to the shared entry collection, which is then re-published as the group result.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;

public class ReadConfigurationsFromDiskCommandGroup extends CommandGroup {

    private final ConfigurationEntries storage = new ConfigurationEntries();

    /**
     * Reverse lookup from file path to type; if two types resolved to the same path, the later one
     * would overwrite the earlier one here.
     */
    private final Map<String, ConfigurationType> typeByFileName = new HashMap<>(3);

    public ReadConfigurationsFromDiskCommandGroup(Context context) {
        this(context, Arrays.asList(ConfigurationType.SETTINGS, ConfigurationType.RB, ConfigurationType.OMICRON));
    }

    public ReadConfigurationsFromDiskCommandGroup(Context context, List<ConfigurationType> requestedTypes) {
        for (ConfigurationType type : requestedTypes) {
            String path = resolveFileName(context, type);
            typeByFileName.put(path, type);
            addCommand(new ReadConfigurationFromDiskCommand(context, path));
        }
    }

    private String resolveFileName(Context context, ConfigurationType type) {
        return AttachStorageManager.from(context)
                .getFilePath(type.getFileName());
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        Object result = super.onExecuteCommand(command, executors);
        // Checks the command's own result rather than the returned value, so a failed read or
        // parse leaves the collection unchanged.
        if (command instanceof ReadConfigurationFromDiskCommand && command.getResult() != null) {
            ReadConfigurationFromDiskCommand readCmd = (ReadConfigurationFromDiskCommand) command;
            ConfigurationType type = typeByFileName.get(readCmd.getParams());
            if (type != null) {
                storage.addEntry(type, readCmd.getResult());
                setResult(storage);
            }
        }
        return (R) result;
    }
}
