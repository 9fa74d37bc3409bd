/*
 * A confirmation for marking messages, including meta threads, that keeps the message text and the
 * MarkOperation in its arguments. On confirm it adds a MarkCompleteDialog, with the same editor
 * factory and operation, targeted at this dialog's target fragment under the
 * MARK_WITH_META_THREADS request code.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

public class MarkWithMetaThreadsDialog extends RepeatDialogFragment {
    public static MarkWithMetaThreadsDialog newInstance(@NonNull String message, @NonNull EditorFactory editorFactory, MarkOperation operation) {
        MarkWithMetaThreadsDialog mMarkDialog = new MarkWithMetaThreadsDialog();
        mMarkDialog.setArguments(createArguments(message, editorFactory, operation));
        return mMarkDialog;
    }

    private static Bundle createArguments(String message, EditorFactory editorFactory, MarkOperation operation) {
        Bundle arguments = RepeatDialogFragment.builder()
                .withTitle(R.string.mapp_mark_dialog_title)
                .withEditorFactory(editorFactory)
                .build();
        arguments.putString("extra_message", message);
        // The operation is stored as a Serializable so that it is restored with the arguments when
        // the fragment is recreated.
        arguments.putSerializable("extra_operation", operation);
        return arguments;
    }

    @Override
    public boolean shouldShowCheckBox() {
        return false;
    }

    @Override
    protected String getMessageText() {
        return getArguments().getString("extra_message");
    }

    private MarkOperation getOperation() {
        return (MarkOperation) getArguments().getSerializable("extra_operation");
    }

    @Override
    protected void onConfirmHook() {
        // The completion dialog carries the work forward, and its result reaches the target
        // fragment through the MARK_WITH_META_THREADS request code rather than through this
        // dialog.
        BaseAccessDialog hookDialogFragment = MarkCompleteDialog.newInstance(getEditorFactory(), getOperation());
        hookDialogFragment.setTargetWithRequestCode(getTargetFragment(), RequestCode.MARK_WITH_META_THREADS);
        getFragmentManager().beginTransaction()
                .add(hookDialogFragment, "MarkWithMetaThreadsComplete")
                .commitAllowingStateLoss();
    }

}
