/*
 * Produces a group that loads the bundled configuration asset, creating a new group with the
 * stored context on each call.
 */
package ru.pelraro.config.behavior;

import android.content.Context;

import ru.pelraro.config.ConfigurationCommandGroup;
import ru.pelraro.mailbox.cmd.CommandGroup;

public class ConfigBehaviorSource implements BehaviorSource {

    private Context context;

    public ConfigBehaviorSource(Context context) {
        this.context = context;
    }

    @Override
    public CommandGroup createCommand() {
        return new ConfigurationCommandGroup(context);
    }
}
