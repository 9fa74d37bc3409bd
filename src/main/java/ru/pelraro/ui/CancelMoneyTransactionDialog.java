/*
 * Confirms cancelling a money transfer. newInstance puts the transfer id and state in the fragment
 * arguments. The OK button copies both into the result Intent it sends with RESULT_OK, and the
 * cancel button sends the default result. Because the arguments survive recreation, the values are
 * read back only when a button is clicked.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

/**
 * Asks whether to cancel a money transfer attached to a message. On yes the receiver gets
 * RESULT_OK with the transfer id under "extra_tr_id".
 */
public class CancelMoneyTransactionDialog extends ResultReceiverDialog {

    /**
     * Each key names its value both in the arguments Bundle and in the result Intent, so the
     * receiver reads the same keys that the factory writes.
     */
    private static final String EXTRA_TRANSACTION_ID = "extra_tr_id";
    private static final String EXTRA_TRANSACTION_STATE = "extra_tr_state";

    public static CancelMoneyTransactionDialog newInstance(String transactionId, String state) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TRANSACTION_ID, transactionId);
        args.putString(EXTRA_TRANSACTION_STATE, state);
        CancelMoneyTransactionDialog dialog = new CancelMoneyTransactionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setTitle(R.string.cancel_money_transfer_title);
        builder.setMessage(getString(R.string.cancel_money_transfer_message));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                // Read from the arguments rather than from fields, so a dialog restored after
                // recreation still returns the values it was created with; a null id or state is
                // passed through as null.
                data.putExtra(EXTRA_TRANSACTION_ID, getArguments().getString(EXTRA_TRANSACTION_ID));
                data.putExtra(EXTRA_TRANSACTION_STATE, getArguments().getString(EXTRA_TRANSACTION_STATE));
                sendResult(Activity.RESULT_OK, data);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendDefaultResult();
            }
        });
        return builder.create().getDialog();
    }
}
