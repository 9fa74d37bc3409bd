/*
 * Asks for a new folder name, checks it against the folders passed in at creation, and on success
 * closes itself and starts a CreateFolderProgress dialog for the target fragment. The existing
 * folders travel in the arguments as a serializable list. Each rejection shows an error snackbar
 * and keeps the input dialog open.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.InputDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;

public class CreateFolderDialog extends InputDialog {

    public static CreateFolderDialog newInstance(String accountName, List<MailBoxFolder> existFolders) {
        CreateFolderDialog dialog = new CreateFolderDialog();
        Bundle args = createArgs(R.string.add_folder, 0);
        args.putString("account_name", accountName);
        // Copied into an ArrayList so the value stored in the arguments is Serializable, whatever
        // List type the caller passed.
        args.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onConfirm() {
        String folderName = getEditText().getText().toString();
        // Checks run in this order: empty, already used, whitespace only. A name of three spaces
        // passes the first two checks (unless an existing folder has exactly that name), then the
        // field is cleared and the empty-name error is shown.
        if (TextUtils.isEmpty(folderName)) {
            showError(getString(R.string.folder_need_input_name));
        } else if (isNameTaken(folderName)) {
            showError(getString(R.string.folder_name_conflict, folderName));
        } else if (folderName.trim().isEmpty()) {
            getEditText().setText("");
            showError(getString(R.string.folder_need_input_name));
        } else {
            // Dismissed before the progress dialog is added, so the two are not shown together.
            dismissAllowingStateLoss();

            // Uses the text exactly as typed, without trimming, which is the same text isNameTaken
            // compared.
            MailBoxFolder newFolder = new MailBoxFolder(getEditText().getText().toString(), -1L);
            newFolder.setAccountName(getArguments().getString("account_name"));
            BaseAccessDialog progressDialog = CreateFolderProgress.newInstance(newFolder);
            // Passes the target fragment on with CREATE_FOLDER, so the outcome of the creation is
            // addressed to it rather than to this dialog.
            progressDialog.setTargetWithRequestCode(getTargetFragment(), RequestCode.CREATE_FOLDER);
            getFragmentManager().beginTransaction().add(progressDialog, "create_folder_dialog").commitAllowingStateLoss();
        }
    }

    public void showError(String errorMsg) {
        SnackbarFactory.from(getContext()).builder()
                .error()
                .message(errorMsg)
                .show();
    }

    @SuppressWarnings("unchecked")
    protected boolean isNameTaken(String folderName) {
        List<MailBoxFolder> folders = (List<MailBoxFolder>) getArguments().getSerializable("existFolders");
        if (folders != null) {
            for (MailBoxFolder folder : folders) {
                // The comparison is exact and case-sensitive, so "Work" and "work" count as
                // different names.
                if (folderName.equals(folder.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
