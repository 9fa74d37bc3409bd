/*
 * Sends a command with a result class and returns its undo handle.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.Undoable;

public interface EditorCommandSubmitter {
    <T> Undoable submitRequest(Command<?, ?> command, Class<T> clazz);
}
