/*
 * Shows a title, a message and two buttons, each of which sends a result to the caller. The
 * newInstance variants write either plain strings or string resource ids into the arguments, and
 * resolveText reads both forms back, so one onCreateDialog serves both. Button labels fall back to
 * the standard OK and Cancel strings when no custom id is given. Subclasses can change the text
 * and the button styling through the protected getters and shouldShowButtons.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class ConfirmAlertDialog extends AbstractAccessDialogFragment {

    public static ConfirmAlertDialog newInstance(String title, String message) {
        ConfirmAlertDialog dialog = new ConfirmAlertDialog();
        dialog.setArguments(buildArgs(title, message));
        return dialog;
    }

    public static ConfirmAlertDialog newInstance(int title, int message) {
        ConfirmAlertDialog dialog = new ConfirmAlertDialog();
        dialog.setArguments(buildArgs(title, message));
        return dialog;
    }

    public static ConfirmAlertDialog newInstance(int title, int message, int ok, int cancel) {
        ConfirmAlertDialog dialog = new ConfirmAlertDialog();
        dialog.setArguments(buildArgs(title, message, ok, cancel));
        return dialog;
    }

    /**
     * Text variant: the resource-id keys stay absent, so resolveText reads 0 for them and uses
     * these strings instead.
     */
    protected static Bundle buildArgs(String title, String message) {
        Bundle args = new Bundle();
        args.putString("extra_title", title);
        args.putString("extra_message", message);
        return args;
    }

    protected static Bundle buildArgs(int title, int message) {
        Bundle args = new Bundle();
        args.putInt("extra_title_res", title);
        args.putInt("extra_message_res", message);
        return args;
    }

    /**
     * Adds custom button labels on top of the resource-id arguments.
     */
    protected static Bundle buildArgs(int title, int message, int ok, int cancel) {
        Bundle args = buildArgs(title, message);
        args.putInt("extra_ok_res", ok);
        args.putInt("extra_cancel_res", cancel);
        return args;
    }

    protected String getTitleText() {
        return resolveText("extra_title", "extra_title_res");
    }

    protected String getMessageText() {
        return resolveText("extra_message", "extra_message_res");
    }

    // A string resource id takes precedence over a plain text argument
    private String resolveText(String textArg, String resIdArg) {
        // Bundle.getInt returns 0 for a missing key. For example, after newInstance("T", "M") the
        // title lookup finds no extra_title_res and returns "T".
        int resId = getArguments().getInt(resIdArg);
        return resId != 0 ? getString(resId) : getArguments().getString(textArg);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setTitle(getTitleText());
        builder.setMessage(getMessageText());
        int ok = getArguments().getInt("extra_ok_res");
        // 0 means no custom label was stored, as with the two-argument factories, so the stock OK
        // string is used.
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

        // Subclasses that return false keep the builder's default button look.
        if (shouldShowButtons()) {
            builder.applyButtonStyle();
        }
        return builder.create().getDialog();
    }

    protected boolean shouldShowButtons() {
        return true;
    }

}
