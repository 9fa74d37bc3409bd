/*
 * Shows the completion dialog after messages are marked as not spam. submitInternal reads an undo
 * string provider and an undo-prepared listener from the argument bundle. It builds a
 * MarkNoSpamCompleteDialog from them and the editor factory, then adds it to the fragment manager,
 * targeting the caller with the UNSPAM request code. The Builder presets folder 0 and creates
 * instances through the private constructor.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MarkNoSpamCompleteDialog;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkNoSpamOperation")
public class MarkNoSpamOperation extends ImmediatelyMailboxContextOperationImpl {

    public static final String TAG_MARK_NO_SPAM = "MarkNoSpam";
    public static final String TAG_MARK_NO_SPAM_COMPLETE = "MarkNoSpamComplete";

    private static final Log LOG = Log.getLog(MarkNoSpamOperation.class);

    private MarkNoSpamOperation(Bundle args,
                                RequestCode requestCode,
                                @Nullable TargetFragAndCode targetFragAndCode,
                                @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                                @Nullable FragmentManager fragmentManager) {
        super(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
    }

    @Override
    protected void submitInternal() {
        LOG.d("submitInternal()");
        final FragmentManager fragmentManager = getFragmentManager();
        // With no fragment manager the operation ends silently and no dialog is shown.
        if(fragmentManager == null) return;

        BaseAccessDialog undoDialog;

        // A missing key gives null from getSerializable, and a value of another type throws
        // ClassCastException at these casts.
        final UndoStringProvider undoStringProvider =
                (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
        final UndoPreparedListener undoPreparedListener =
                (UndoPreparedListener) getArguments().getSerializable("extra_undo_prepared_listener");
        undoDialog = MarkNoSpamCompleteDialog.newInstance(getEditorFactory(), undoStringProvider, undoPreparedListener);

        // The request code comes from EntityAction.UNSPAM for the operation's entity, so the
        // target can tell this result apart from other entity actions.
        undoDialog.setTargetWithRequestCode(getTarget(), EntityAction.UNSPAM.getCode(getEntity()));
        // commitAllowingStateLoss lets the dialog be added even after the host's state was saved,
        // at the cost that the addition may be lost if that state is later restored.
        fragmentManager.beginTransaction().add(undoDialog, TAG_MARK_NO_SPAM_COMPLETE).commitAllowingStateLoss();
    }

    public static class Builder extends ImmediatelyMailboxContextOperationImpl.Builder<MarkNoSpamOperation> {

        public Builder() {
            // Folder 0 matches the destination that MailEditor.unspam moves mails to.
            setFolderId(0L);
        }

        @Override
        protected MarkNoSpamOperation createInstance(Bundle args, RequestCode requestCode,
                                                      @Nullable TargetFragAndCode targetFragAndCode,
                                                      @Nullable ResultReceiverDialog.DialogResultReceiver dialogResultReceiver,
                                                      @Nullable FragmentManager fragmentManager) {
            return new MarkNoSpamOperation(args, requestCode, targetFragAndCode, dialogResultReceiver, fragmentManager);
        }
    }
}
