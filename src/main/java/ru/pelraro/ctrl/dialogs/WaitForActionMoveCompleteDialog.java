/*
 * Progress dialog that moves mails to a target folder through an EditorFactory and offers undo
 * when the move is done. createWithFolderId adds the folder id to the arguments built by the
 * parent class. createEvent gathers the undo message, the folder sound and the listener from
 * MoveCompleteDialog and starts MoveMailsInThreadEvent. The base UndoableDialogAccessEvent then
 * carries that event through completion and undo.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedCompositeListener;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.sound.Sound;

public class WaitForActionMoveCompleteDialog extends MoveCompleteDialog {

    public static BaseProgressDialog createWithFolderId(long folderId, EditorFactory factory, UndoStringProvider undoMessageProvider, UndoPreparedListener listener) {
        BaseProgressDialog dialog = new WaitForActionMoveCompleteDialog();
        Bundle args = createArgumentsWithListener(factory, undoMessageProvider, listener);
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void createEvent() {
        // The undo message is resolved from the folder id when the event is created, so it is
        // fixed before the move starts.
        runAccessEvent(new MoveMailsInThreadEvent(this, getUndoMessage(getUndoStringProvider(), getDataManager(), getFolderId()), getFolderSound(), getUndoPreparedListener()));
    }

    private static class MoveMailsInThreadEvent extends UndoableDialogAccessEvent<MoveCompleteDialog> {

        private static final long serialVersionUID = 7710123174357416531L;

        protected MoveMailsInThreadEvent(MoveCompleteDialog dialog, String message, Sound sound, UndoPreparedListener undoPreparedListener) {
            super(dialog, message, sound, undoPreparedListener);
        }

        @Override
        Undoable getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException {
            MoveCompleteDialog dialog = getOwnerOrThrow();
            EditorFactory factory = dialog.getEditorFactory();
            // The editor reports completion to this event and undo readiness to a composite built
            // from getUndoListeners, which holds this event and any extra listener; move returns
            // the Undoable that the base access stores.
            return ((Editor) factory.edit(getDataManagerOrThrow()).withAccessCallBack(holder))
                    .withCompleteListener(this).withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
                    .move(dialog.getFolderId());
        }
    }
}
