/*
 * Writes a batch of configurations to app storage and reports whether every write succeeded. For
 * each non-null settings entry, the file path is recorded by type and an update-on-disk command is
 * added. After each command, a true result marks its type, and the group result is recomputed as
 * whether every recorded type has been marked.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.UpdateConfigurationOnDiskCommand;

public class SaveConfigurationsCommandGroup extends CommandGroup {

    /**
     * Holds only the types that received a write command; these are the types that must all
     * succeed.
     */
    private final Map<ConfigurationType, String> fileNamesByType = new HashMap<>();
    /**
     * Types whose write has returned true so far.
     */
    private final Set<ConfigurationType> enabledTypes = new HashSet<>();

    public SaveConfigurationsCommandGroup(Context context, List<Pair<ConfigurationType, NamedSettings>> allConfigs) {
        for (Pair<ConfigurationType, NamedSettings> configAndPath : allConfigs) {
            // A type neither loaded nor on disk has nothing to write.
            if (configAndPath.second == null) {
                continue;
            }
            String path = resolveFileName(context, configAndPath.first);
            fileNamesByType.put(configAndPath.first, path);
            addCommand(new UpdateConfigurationOnDiskCommand(configAndPath.second, path));
        }
    }

    public String resolveFileName(Context context, ConfigurationType type) {
        return AttachStorageManager.from(context).getFilePath(type.getFileName());
    }

    @Nullable
    private ConfigurationType findTypeByFileName(String fileName) {
        // Linear scan over the recorded types; returns the first type whose path equals the given
        // one, or null.
        for (Map.Entry<ConfigurationType, String> entry : fileNamesByType.entrySet()) {
            if (entry.getValue().equals(fileName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
        Object result = super.onExecuteCommand(command, executors);
        if (command instanceof UpdateConfigurationOnDiskCommand && result != null) {
            UpdateConfigurationOnDiskCommand updateCommand = (UpdateConfigurationOnDiskCommand) command;
            ConfigurationType type = findTypeByFileName(updateCommand.getParams().getPath());
            // Example with types A and B: A writes true, and the result becomes false because B is
            // still unmarked; B then writes true and the result becomes true; if B returns false,
            // the result stays false.
            if ((Boolean) result) {
                enabledTypes.add(type);
            }
            setResult(allEnabled());
        }
        return (R) result;
    }

    private boolean allEnabled() {
        return enabledTypes.containsAll(fileNamesByType.keySet());
    }
}
