package ru.pelraro.mailbox.arbiter;

import ru.pelraro.mailbox.cmd.CommandType;

/**
 * Sync commands: an equal sync still queued or running is joined instead of started again.
 */
public interface SyncCategory extends CommandType {
}
