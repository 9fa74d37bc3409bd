package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.ObservableFuture;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * Batch editing of mail items. The action methods return a future of the started operation, while
 * the with-methods and unsubscribe return the editor for chaining.
 */
public interface Editor<T extends Editor<?>> extends ActionBuilder<T> {
    ObservableFuture move(long folderId) throws AccessibilityException;

    ObservableFuture mark(MarkOperation operation) throws AccessibilityException;

    ObservableFuture remove() throws AccessibilityException;

    ObservableFuture spam() throws AccessibilityException;

    ObservableFuture unspam() throws AccessibilityException;

    T unsubscribe() throws AccessibilityException;

    T withUndo();

    T withRequestSubmitter(EditorCommandSubmitter submitter);

    T withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> completeListener);

    T withSearchFolderContext(boolean directContext);

    T withUndoListener(UndoPreparedListener listener);
}
