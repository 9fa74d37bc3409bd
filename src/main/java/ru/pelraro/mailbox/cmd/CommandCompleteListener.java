package ru.pelraro.mailbox.cmd;

/**
 * Told when a submitted command has finished; the result is read from the command.
 */
public interface CommandCompleteListener {
    void onCommandComplete(Command command);
}
