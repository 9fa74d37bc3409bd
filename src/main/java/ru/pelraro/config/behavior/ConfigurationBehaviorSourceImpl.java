/*
 * Builds the disk-backed configuration groups, each bound to the context given at construction.
 */
package ru.pelraro.config.behavior;

import android.content.Context;
import android.util.Pair;

import java.util.List;

import ru.pelraro.config.ReadConfigurationsFromDiskCommandGroup;
import ru.pelraro.config.SaveConfigurationsCommandGroup;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.mailbox.cmd.CommandGroup;

public class ConfigurationBehaviorSourceImpl implements ConfigurationBehaviorSource {

    private Context context;

    public ConfigurationBehaviorSourceImpl(Context context) {
        this.context = context;
    }

    @Override
    public CommandGroup createCommand() {
        // The default command reads the group's default type list: SETTINGS, RB and OMICRON.
        return new ReadConfigurationsFromDiskCommandGroup(context);
    }

    @Override
    public CommandGroup createSavingCommand(List<Pair<ConfigurationType, NamedSettings>> pairs) {
        // Pairs whose settings are null get no write command inside the group.
        return new SaveConfigurationsCommandGroup(context, pairs);
    }

    @Override
    public CommandGroup createReadingCommand(List<ConfigurationType> types) {
        // Reads exactly the given types, each from its own resolved file path.
        return new ReadConfigurationsFromDiskCommandGroup(context, types);
    }
}
