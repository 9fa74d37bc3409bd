/*
 * Builds a two-button confirmation whose title and message come from the subclass, calling
 * onConfirm for OK and onDecline for Cancel.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.DialogBuilder;

/**
 * Yes/no dialog: subclasses give the title and message and handle both answers.
 */
public abstract class BaseConfirmDialog extends ResultReceiverDialog {

    /**
     * These abstract methods are package-private, so only subclasses in this package can implement
     * them.
     */
    abstract void onConfirm();

    abstract void onDecline();

    abstract int getTitleRes();

    abstract int getMessageRes();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setTitle(getTitleRes());
        builder.setMessage(getMessageRes());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirm();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDecline();
            }
        });
        // Button styling is applied before create(); the Dialog returned is the one wrapped by the
        // builder's result.
        builder.applyButtonStyle();
        return builder.create().getDialog();
    }
}
