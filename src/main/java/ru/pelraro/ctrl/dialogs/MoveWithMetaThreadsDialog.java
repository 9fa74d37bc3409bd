/*
 * A confirmation for moving messages, including meta threads, to a folder, with the message text
 * and destination folder id in the arguments. On confirm it adds a MoveToFolderCompleteDialog
 * targeted at this dialog's target fragment under the MOVE_WITH_META_THREADS request code.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

public class MoveWithMetaThreadsDialog extends RepeatDialogFragment {
    public static MoveWithMetaThreadsDialog newInstance(@NonNull String message, @NonNull EditorFactory editorFactory, long folderId) {
        MoveWithMetaThreadsDialog mMoveWithMetaThreadsDialog = new MoveWithMetaThreadsDialog();
        mMoveWithMetaThreadsDialog.setArguments(createArguments(message, editorFactory, folderId));
        return mMoveWithMetaThreadsDialog;
    }

    private static Bundle createArguments(String message, EditorFactory editorFactory, long folderId) {
        Bundle arguments = RepeatDialogFragment.builder()
                .withTitle(R.string.mapp_move_dialog_title)
                .withFolderId(folderId)
                .withEditorFactory(editorFactory)
                .build();
        arguments.putString("extra_message", message);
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

    private long getFolderId() {
        return getArguments().getLong("folder_id");
    }

    @Override
    protected void onConfirmHook() {
        // The destination folder id read from the arguments goes to the completion dialog, which
        // reports to the target fragment with the MOVE_WITH_META_THREADS request code.
        BaseAccessDialog hookDialogFragment = MoveToFolderCompleteDialog.newInstance(getEditorFactory(), getFolderId());
        hookDialogFragment.setTargetWithRequestCode(getTargetFragment(), RequestCode.MOVE_WITH_META_THREADS);
        getFragmentManager().beginTransaction()
                .add(hookDialogFragment, "MoveWithMetaThreadsComplete")
                .commitAllowingStateLoss();
    }

}
