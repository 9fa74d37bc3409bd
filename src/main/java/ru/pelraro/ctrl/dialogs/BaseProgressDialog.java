package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Progress of an operation the user waits for: a touch outside does not close it, only the back
 * key does.
 */
public abstract class BaseProgressDialog extends BaseAccessDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
