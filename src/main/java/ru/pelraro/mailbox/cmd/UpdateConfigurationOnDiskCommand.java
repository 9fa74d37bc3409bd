/*
 * Saves a named settings item through the on-disk update base with the given directory path; the
 * text written is only the item's name.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateConfigurationOnDiskCommand")
public class UpdateConfigurationOnDiskCommand extends UpdateOnDiskCommand<NamedSettings> {
    public UpdateConfigurationOnDiskCommand(NamedSettings item, String pathToDir) {
        super(pathToDir, item);
    }

    @Nullable
    @Override
    protected String serialize(NamedSettings item) {
        return item.getName();
    }
}
