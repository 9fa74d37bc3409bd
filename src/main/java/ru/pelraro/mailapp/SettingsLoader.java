/*
 * Produces the populated flexible settings and writes new settings JSON to disk. loadFlexSettings
 * takes the schema from DefaultFlexSettings.build and reads the current Configuration from
 * ConfigurationRepository. It picks the SETTINGS entry through findSettingsConfig and has
 * FlexSettingsMapper fill the schema before returning it. The upload methods instead run an
 * on-disk update command through the context's arbiter.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.List;

import org.json.JSONObject;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.flexsettings.field.FlexField;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.UpdateSettingsConfigurationOnDiskCommand;
import ru.pelraro.mailbox.content.Configuration;

public class SettingsLoader {

    private final Context context;

    public SettingsLoader(Context context) {
        this.context = context;
    }

    public FlexField loadFlexSettings() {
        FlexField mappedFlexSettings = DefaultFlexSettings.build();
        Configuration configuration = ConfigurationRepository.from(context).getConfiguration();
        List<Pair<ConfigurationType, NamedSettings>> configurations = configuration.getConfigurations();
        // The mapping writes into the tree built above, and that same tree is then returned.
        FlexSettingsMapper.map(mappedFlexSettings.asObject(), configuration.getDtoConfiguration(), findSettingsConfig(configurations));
        return mappedFlexSettings;
    }

    public CommandFuture<Boolean> uploadSettings(String json) {
        String settingsPath = AttachStorageManager.from(context).getFilePath(ConfigurationType.SETTINGS.getFileName());
        // The outcome comes back through the returned CommandFuture rather than directly.
        return new UpdateSettingsConfigurationOnDiskCommand(json, settingsPath)
                .execute(ArbiterProvider.getArbiter(context));
    }

    public CommandFuture<Boolean> uploadEmptySettings() {
        // new JSONObject().toString() yields "{}", so this writes an empty JSON object to the
        // settings file.
        return uploadSettings(new JSONObject().toString());
    }

    // Falls back to empty settings when no SETTINGS configuration is present
    @NonNull
    private AppSettings findSettingsConfig(List<Pair<ConfigurationType, NamedSettings>> configs) {
        // The first SETTINGS entry wins, and any later duplicates are ignored.
        for (Pair<ConfigurationType, NamedSettings> pair : configs) {
            if (pair.first == ConfigurationType.SETTINGS) {
                return pair.second.getSettings();
            }
        }

        return new EmptySettingsConfig();
    }
}
