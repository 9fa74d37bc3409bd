/*
 * The constructor is private, so only Builder.createInstance makes instances, with the folder id
 * already set by the Builder. On submit, submitInternal takes the undo provider, the undo listener
 * and the folder id from the arguments bundle. It then adds the factory's move-complete dialog,
 * the same dialog the trash move uses. The result reaches the target fragment under the
 * REMOVE_FROM_TRASH code of the entity, which keeps it apart from an ordinary move to the trash.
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
 * Deletes messages that are already in the trash: the folder -1 stands for "gone"; the dialog the factory makes runs it.
 */
public class RemoveFromTrashOperation extends ImmediatelyMailboxContextOperationImpl {

    public static final String TAG_REMOVE_FROM_TRASH_COMPLETE = "RemoveFromTrashComplete";

    private RemoveFromTrashOperation(Bundle args,
                 RequestCode requestCode,
                 @Nullable TargetFragAndCode targetFragAndCode,
                 @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                 @Nullable FragmentManager fragmentManager) {
        super(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
    }

    @Override
    protected void submitInternal() {
        final FragmentManager fragmentManager = getFragmentManager();
        // A null fragment manager is allowed by the constructor; in that case nothing is shown and
        // nothing is reported.
        if (fragmentManager == null) return;

        // An extra missing from the arguments comes back as null and is handed to the dialog
        // factory unchanged.
        final UndoStringProvider undoStringProvider =
                (UndoStringProvider) getArguments().getSerializable(EXTRA_UNDO_MESSAGES_PROVIDER);
        final UndoPreparedListener undoPreparedListener =
                (UndoPreparedListener) getArguments().getSerializable(EXTRA_UNDO_PREPARED_LISTENER);
        // If "folder_id" is absent, getLong yields 0 rather than the Builder's folder.
        BaseAccessDialog dialog = getDialogFactory().createMoveCompleteDialog(getArguments().getLong("folder_id"),
                getEditorFactory(), undoStringProvider, undoPreparedListener);
        dialog.setTargetWithRequestCode(getTarget(), EntityAction.REMOVE_FROM_TRASH.getCode(getEntity()));
        // Committing while allowing state loss lets the dialog be added after the host has saved
        // its state. TAG_REMOVE_FROM_TRASH_COMPLETE names the fragment so it can be found by tag.
        fragmentManager.beginTransaction().add(dialog, TAG_REMOVE_FROM_TRASH_COMPLETE).commitAllowingStateLoss();
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<RemoveFromTrashOperation> {

        public Builder() {
            // Folder -1 is the id MailEditor.remove moves to, i.e. deletion.
            setFolderId(-1L);
        }

        @Override
        protected RemoveFromTrashOperation createInstance(Bundle args, RequestCode requestCode,
                                      @Nullable TargetFragAndCode targetFragAndCode,
                                      @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                                      @Nullable FragmentManager fragmentManager) {
            return new RemoveFromTrashOperation(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
        }
    }
}
