package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * A command that keeps the authorization-related status its requests ended with (null if none).
 */
public interface AuthorizationAwareCommand {
    CommandStatus<?> getAuthorizationStatus();
}
