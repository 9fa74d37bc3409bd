/*
 * Hands out the executor for command groups and, for each network name, the executor for single
 * commands.
 */
package ru.pelraro.mailbox.cmd;

public interface CommandExecutors {

    CommandExecutor getCommandGroupExecutor();

    CommandExecutor getSingleCommandExecutor(String network);
}
