/*
 * The constructor is private, so instances come only from Builder.createInstance, after the
 * Builder has fixed the target folder. When the base class submits the operation, submitInternal
 * reads the undo provider, the undo listener and the folder id back from the arguments bundle. It
 * then adds the factory's move-complete dialog as a fragment that has no container. The dialog
 * reports back to the target fragment under the REMOVE code of the entity.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.ui.RequestCode;

/**
 * Moves messages to the trash folder (500002) and shows the move dialog the factory makes, with undo.
 */
public class MoveTrashOperation extends ImmediatelyMailboxContextOperationImpl {

    public static final String TAG_MOVE_TRASH_COMPLETE = "MoveTrashComplete";

    private MoveTrashOperation(Bundle args,
                 RequestCode requestCode,
                 @Nullable TargetFragAndCode targetFragAndCode,
                 @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                 @Nullable FragmentManager fragmentManager) {
        super(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
    }

    @Override
    protected void submitInternal() {
        final FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager (the constructor accepts null) no dialog can be added, so the
        // operation ends silently.
        if (fragmentManager == null) return;

        // If either extra is absent, getSerializable returns null and that null is passed on to
        // the dialog factory.
        final UndoStringProvider undoStringProvider =
                (UndoStringProvider) getArguments().getSerializable(EXTRA_UNDO_MESSAGES_PROVIDER);
        final UndoPreparedListener undoPreparedListener =
                (UndoPreparedListener) getArguments().getSerializable(EXTRA_UNDO_PREPARED_LISTENER);
        // Bundle.getLong returns 0 when "folder_id" is missing from the arguments.
        BaseAccessDialog dialog = getDialogFactory().createMoveCompleteDialog(getArguments().getLong("folder_id"),
                getEditorFactory(), undoStringProvider, undoPreparedListener);
        dialog.setTargetWithRequestCode(getTarget(), EntityAction.REMOVE.getCode(getEntity()));
        // commitAllowingStateLoss adds the dialog even after the host has saved its state. The tag
        // lets the dialog be found later as TAG_MOVE_TRASH_COMPLETE.
        fragmentManager.beginTransaction().add(dialog, TAG_MOVE_TRASH_COMPLETE).commitAllowingStateLoss();
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<MoveTrashOperation> {

        public Builder() {
            // The trash folder, where MailEditor.remove moves messages from other folders.
            setFolderId(500002L);
        }

        @Override
        protected MoveTrashOperation createInstance(Bundle args, RequestCode requestCode,
                                      @Nullable TargetFragAndCode targetFragAndCode,
                                      @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                                      @Nullable FragmentManager fragmentManager) {
            return new MoveTrashOperation(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
        }
    }
}
