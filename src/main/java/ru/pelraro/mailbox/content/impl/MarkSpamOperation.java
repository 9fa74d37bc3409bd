/*
 * Shows the completion dialog after messages are marked as spam. submitInternal takes an undo
 * string provider and an undo-prepared listener from the argument bundle. It passes them with the
 * editor factory to MarkSpamCompleteDialog and adds the dialog to the fragment manager under
 * TAG_MARK_SPAM_COMPLETE. The dialog targets the caller with the SPAM request code for the entity.
 * Instances come only from the nested Builder, which presets the folder id.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MarkSpamCompleteDialog;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.ui.RequestCode;

public class MarkSpamOperation extends ImmediatelyMailboxContextOperationImpl {

    public static final String TAG_MARK_SPAM = "MarkSpam";
    public static final String TAG_MARK_SPAM_COMPLETE = "MarkSpamComplete";

    private MarkSpamOperation(Bundle args,
                             RequestCode requestCode,
                             @Nullable TargetFragAndCode targetFragAndCode,
                             @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                             @Nullable FragmentManager fragmentManager) {
        super(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
    }

    @Override
    protected void submitInternal() {
        final FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager nothing is shown and the method simply returns.
        if(fragmentManager == null) return;

        BaseAccessDialog undoDialog;

        // Both values are optional in the sense that getSerializable returns null for an absent
        // key; a value of the wrong type fails the cast with ClassCastException.
        final UndoStringProvider undoStringProvider =
                (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
        final UndoPreparedListener undoPreparedListener =
                (UndoPreparedListener) getArguments().getSerializable("extra_undo_prepared_listener");
        undoDialog = MarkSpamCompleteDialog.newInstance(getEditorFactory(), undoStringProvider, undoPreparedListener);

        // EntityAction.SPAM supplies the request code, so the target fragment can route this
        // dialog's result to the spam action for the entity.
        undoDialog.setTargetWithRequestCode(getTarget(), EntityAction.SPAM.getCode(getEntity()));
        // The dialog is added even if the host's state has already been saved; in that case the
        // addition may not survive a state restore.
        fragmentManager.beginTransaction().add(undoDialog, TAG_MARK_SPAM_COMPLETE).commitAllowingStateLoss();
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<MarkSpamOperation> {

        public Builder() {
            // The builder sets folder 950, the id MailEditor.spam moves to; it is not
            // -1, which is the id MailEditor.remove moves to.
            setFolderId(950L);
        }

        @Override
        protected MarkSpamOperation createInstance(Bundle args, RequestCode requestCode,
                                                      @Nullable TargetFragAndCode targetFragAndCode,
                                                      @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                                                      @Nullable FragmentManager fragmentManager) {
            return new MarkSpamOperation(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
        }
    }
}
