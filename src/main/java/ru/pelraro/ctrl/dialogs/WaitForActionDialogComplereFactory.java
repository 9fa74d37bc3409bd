package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;

/**
 * Move dialog factory for screens that must wait until the move is done (a single mail or
 * thread being read).
 */
public class WaitForActionDialogComplereFactory extends MoveCompleteDialogAbstractFactory {

    private static final long serialVersionUID = -5121795032646381902L;

    @Override
    public BaseAccessDialog createMoveCompleteDialog(long folderId, EditorFactory editorFactory,
                                                     UndoStringProvider undoStringProvider, UndoPreparedListener listener) {
        return WaitForActionMoveCompleteDialog.createWithFolderId(folderId, editorFactory, undoStringProvider, listener);
    }
}
