/*
 * Builds a list dialog of avatar sources from a title resource, an array of actions and a profile,
 * all kept in the arguments. The title string is resolved only when the dialog is created. The
 * profile is copied into the result intent, so whoever gets the result knows which account the
 * chosen source is for.
 */
package ru.pelraro.fragments.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Offers the sources of a new avatar. The result names the chosen ChoosePhotoActions under
 * "extra_item_click_action" and returns the profile it was opened for under "EXTRA_PROFILE".
 */
public class ChoosePhotoDialog extends ActionListDialog {

    public static ChoosePhotoDialog newInstance(int titleResId, MailboxProfile profile, ChoosePhotoActions[] actions) {
        ChoosePhotoDialog dialog = new ChoosePhotoDialog();
        Bundle args = new Bundle();
        args.putInt("title_res_id", titleResId);
        args.putSerializable("actions", actions);
        args.putSerializable("EXTRA_PROFILE", profile);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The resource is turned into the title string only when no string is in the arguments
        // yet, so a string already there is kept.
        if (args.getString("title_string") == null) {
            args.putString("title_string", getString(args.getInt("title_res_id")));
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void fillResultIntent(Intent intent, int resultCode) {
        super.fillResultIntent(intent, resultCode);
        intent.putExtra("EXTRA_PROFILE", getArguments().getSerializable("EXTRA_PROFILE"));
    }
}
