/*
 * Confirms cancelling the creation of a new mailbox: confirming finishes the hosting activity and
 * declining does nothing.
 */
package ru.pelraro.ctrl.dialogs;

import com.my.mail.R;

public class NewMailboxCancelDialog extends BaseConfirmDialog {
    @Override
    void onConfirm() {
        getActivity().finish();
    }

    @Override
    int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    int getMessageRes() {
        return R.string.mailbox_create_new_cancel_confirm;
    }

    @Override
    void onDecline() {
    }
}
