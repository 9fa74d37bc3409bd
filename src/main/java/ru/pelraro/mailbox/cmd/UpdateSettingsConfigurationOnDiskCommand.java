/*
 * Saves a settings string through the on-disk update base with the given directory path; the
 * string is written as its own serialized form, unchanged.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateSettingsConfigurationOnDiskCommand")
public class UpdateSettingsConfigurationOnDiskCommand extends UpdateOnDiskCommand<String> {

    public UpdateSettingsConfigurationOnDiskCommand(String item, String pathToDir) {
        super(pathToDir, item);
    }

    @Nullable
    @Override
    protected String serialize(String item) {
        return item;
    }
}
