/*
 * Wraps one AlertDialog. getDialog exposes it as a plain Dialog, subclasses get the AlertDialog
 * type through getAlertDialog, and show returns the wrapper so calls can chain.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;

/**
 * Holds the alert dialog made by {@link ru.pelraro.uikit.dialog.alert.DialogBuilder}.
 */
public class AlertDialogWrapper {

    private final AlertDialog mDialog;

    public AlertDialogWrapper(AlertDialog dialog) {
        mDialog = dialog;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    protected AlertDialog getAlertDialog() {
        return mDialog;
    }

    public AlertDialogWrapper show() {
        mDialog.show();
        return this;
    }
}
