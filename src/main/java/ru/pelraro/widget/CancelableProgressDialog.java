/*
 * Builds a determinate horizontal progress dialog whose Cancel button and any cancel, such as the
 * back key, both reach the same listener as a BUTTON_NEGATIVE click, so callers handle one path.
 */
package ru.pelraro.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Horizontal progress dialog with a Cancel button; the back key cancels the same way.
 */
public class CancelableProgressDialog extends ProgressDialog {

    public CancelableProgressDialog(Context context, String message, final DialogInterface.OnClickListener cancelListener) {
        super(context);
        setMessage(message);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setIndeterminate(false);
        // Touching outside does not cancel.
        setCanceledOnTouchOutside(false);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), cancelListener);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancelListener must not be null, or cancelling throws here.
                cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }
}
