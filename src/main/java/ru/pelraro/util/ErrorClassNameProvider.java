package ru.pelraro.util;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Names the kind of failure of a finished command for listeners and analytics: the class of the
 * exception its status carries, else the status class (ERROR, NO_AUTH, ...).
 */
public class ErrorClassNameProvider {

    public String getErrorClassName(Command<?, ?> command) {
        Object result = command == null ? null : command.getResult();
        if (result instanceof CommandStatus && ((CommandStatus<?>) result).getData() instanceof Throwable) {
            return ((CommandStatus<?>) result).getData().getClass().getSimpleName();
        }
        return result == null ? "null" : result.getClass().getSimpleName();
    }
}
