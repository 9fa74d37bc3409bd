/*
 * Declares a single factory method that returns a command group.
 */
package ru.pelraro.config.behavior;

import ru.pelraro.mailbox.cmd.CommandGroup;

public interface BehaviorSource {
    CommandGroup createCommand();
}
