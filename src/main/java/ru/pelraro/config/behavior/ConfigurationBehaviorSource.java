/*
 * Extends the command-group factory with groups that save the given type-and-settings pairs and
 * groups that read only the listed configuration types.
 */
package ru.pelraro.config.behavior;

import android.util.Pair;

import java.util.List;

import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.mailbox.cmd.CommandGroup;

public interface ConfigurationBehaviorSource extends BehaviorSource {
    CommandGroup createSavingCommand(List<Pair<ConfigurationType, NamedSettings>> pairs);

    CommandGroup createReadingCommand(List<ConfigurationType> types);
}
