/*
 * Shows a confirmation dialog whose title, message and button labels all come from string resource
 * ids in the arguments, and whose two buttons each send a result back to the caller. Labels fall
 * back to the stock OK and Cancel strings when their id is 0, and the button style is always
 * applied.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class ConfirmDialog extends ResultReceiverDialog {

    public static ConfirmDialog newInstance(int title, int message, int ok, int cancel) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(buildArgs(title, message, ok, cancel));
        return dialog;
    }

    /**
     * Only resource ids are written here, so resolveText finds a non-zero id unless 0 was passed
     * in.
     */
    protected static Bundle titleMessageArgs(int title, int message) {
        Bundle args = new Bundle();
        args.putInt("extra_title_res", title);
        args.putInt("extra_message_res", message);
        return args;
    }

    protected static Bundle buildArgs(int title, int message, int ok, int cancel) {
        Bundle args = titleMessageArgs(title, message);
        args.putInt("extra_ok_res", ok);
        args.putInt("extra_cancel_res", cancel);
        return args;
    }

    /**
     * Supplies the title text for onCreateDialog.
     */
    protected String isCancelAfterConfigChange() {
        return resolveText("extra_title", "extra_title_res");
    }

    /**
     * Supplies the message text for onCreateDialog.
     */
    protected String isOnlyAttachedAndSaved() {
        return resolveText("extra_message", "extra_message_res");
    }

    // A string resource id takes precedence over a plain text argument
    private String resolveText(String textArg, String resIdArg) {
        // With a resource id of 0 and no plain string stored under the text key, this returns
        // null.
        int resId = getArguments().getInt(resIdArg);
        return resId != 0 ? getString(resId) : getArguments().getString(textArg);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setTitle(isCancelAfterConfigChange());
        builder.setMessage(isOnlyAttachedAndSaved());

        int ok = getArguments().getInt("extra_ok_res");
        // 0 stands for no custom label, so newInstance(t, m, 0, 0) shows the stock OK and Cancel
        // strings.
        ok = ok == 0 ? R.string.ok : ok;
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCancelResult();
            }
        });

        int cancel = getArguments().getInt("extra_cancel_res");
        cancel = cancel == 0 ? R.string.cancel : cancel;
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendDefaultResult();
            }
        });

        // There is no hook here as in ConfirmAlertDialog; the style is applied every time.
        builder.applyButtonStyle();
        return builder.create().getDialog();
    }
}
