package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Creates the dialog that carries out a move to the chosen folder. It travels in dialog
 * arguments, so it is Serializable; the default one moves at once and offers undo.
 */
public class MoveCompleteDialogAbstractFactory implements Serializable {

    private static final long serialVersionUID = 3268745112339581140L;

    public BaseAccessDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                                     UndoStringProvider undoStringProvider, UndoPreparedListener listener) {
        return MoveCompleteDialog.newInstance(folderId, editorFactory, undoStringProvider, listener);
    }
}
