/*
 * Lets the user rename a mail folder: the field starts with the current name, the trimmed input is
 * checked, and a valid new name is set on the folder, which is then passed to a progress dialog.
 */
package ru.pelraro.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.BaseAccessDialog;
import ru.pelraro.ctrl.dialogs.CreateFolderDialog;
import ru.pelraro.ctrl.dialogs.RenameFolderProgress;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Asks for a new folder name; the same checks as on creation, then RenameFolderProgress does the
 * work and reports to this dialog's target under RENAME_FOLDER.
 */
public class RenameFolderDialog extends CreateFolderDialog {

    public static RenameFolderDialog newInstance(MailBoxFolder folder, List<MailBoxFolder> existFolders) {
        RenameFolderDialog dialog = new RenameFolderDialog();
        Bundle args = createArgs(R.string.rename_folder, 0);
        args.putSerializable("folder", folder);
        // The list is copied into an ArrayList because the List interface is not Serializable, but
        // ArrayList is.
        args.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only on first creation; after recreation the field keeps what the user had typed.
        if (savedInstanceState == null) {
            String name = getFolder().getName();
            getEditText().setText(name);
            // Puts the cursor after the last character; a null name puts it at position 0.
            getEditText().setSelection(name == null ? 0 : name.length());
        }
        return dialog;
    }

    private MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    protected void onConfirm() {
        String folderName = getEditText().getText().toString().trim();
        MailBoxFolder folder = getFolder();
        if (TextUtils.isEmpty(folderName)) {
            showError(getString(R.string.folder_need_input_name));
        } else if (folderName.equals(folder.getName())) {
            // Nothing to rename.
            dismissAllowingStateLoss();
        } else if (isNameTaken(folderName)) {
            showError(getString(R.string.folder_name_conflict, folderName));
        } else {
            dismissAllowingStateLoss();
            // The progress dialog gets the folder object that already carries the new name.
            folder.setName(folderName);
            BaseAccessDialog progress = RenameFolderProgress.newInstance(folder);
            // This dialog is already dismissed, so the result goes to the fragment it was
            // targeting.
            progress.setTargetWithRequestCode(getTargetFragment(), RequestCode.RENAME_FOLDER);
            getFragmentManager().beginTransaction().add(progress, "rename_folder_dialog").commitAllowingStateLoss();
        }
    }
}
