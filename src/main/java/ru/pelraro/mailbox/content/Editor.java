package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * Batch editing of mail items. The action methods return the undo handle of the started operation, while
 * the with-methods and unsubscribe return the editor for chaining.
 */
public interface Editor<T extends Editor<?>> extends ActionBuilder<T> {
    Undoable move(long folderId) throws AccessibilityException;

    Undoable mark(MarkOperation operation) throws AccessibilityException;

    Undoable remove() throws AccessibilityException;

    Undoable spam() throws AccessibilityException;

    Undoable unspam() throws AccessibilityException;

    T unsubscribe() throws AccessibilityException;

    T withUndo();

    T withRequestSubmitter(EditorCommandSubmitter submitter);

    T withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> completeListener);

    T withSearchFolderContext(boolean directContext);

    T withUndoListener(UndoPreparedListener listener);
}
