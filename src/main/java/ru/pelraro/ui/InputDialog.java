/*
 * Base for one-field prompts. The arguments carry optional title and message resources, and
 * onCreateDialog builds the field and the buttons. The subclass's onConfirm handles OK, reading
 * the typed text through getEditText, while cancel always sends the cancel result.
 */
package ru.pelraro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

/**
 * Dialog with one text field. OK does not close it: onConfirm decides (it may show an error and
 * keep the dialog open, or dismiss it).
 */
public abstract class InputDialog extends ResultReceiverDialog {

    /**
     * Null until onCreateDialog runs, and recreated with each dialog.
     */
    private EditText mEditText;

    /**
     * A resource id of 0 means no title / no message.
     */
    protected static Bundle createArgs(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt("title_res", titleRes);
        args.putInt("message_res", messageRes);
        return args;
    }

    protected abstract void onConfirm();

    protected EditText getEditText() {
        return mEditText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        // getInt returns 0 for a missing key, so arguments built without createArgs show neither a
        // title nor a message.
        int title = getArguments().getInt("title_res");
        int message = getArguments().getInt("message_res");
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        // Created with the builder's context so the field follows the dialog theme.
        mEditText = new EditText(builder.getContext());
        mEditText.setSingleLine(true);
        builder.setView(mEditText);
        // A null listener still creates the button; its real click handler is set after the dialog
        // is shown.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCancelResult();
            }
        });
        final AlertDialog dialog = (AlertDialog) builder.create().getDialog();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button exists only after show, and replacing its View listener bypasses the
                // dialog's own handler, which would dismiss the dialog after any click.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirm();
                    }
                });
            }
        });
        return dialog;
    }
}
