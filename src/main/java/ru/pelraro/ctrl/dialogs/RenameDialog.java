/*
 * Asks the user for a new name, prefilled with the previous one, and hands the trimmed, validated
 * result to the target fragment through onActivityResult. The arguments carry the login, the
 * previous name and a serializable validator, and the text field from TextInputDialog's layout is
 * configured further here.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.SnackbarFactory;

public class RenameDialog extends TextInputDialog {

    private EditText inputField;

    public static RenameDialog newInstance(int titleResourceId, String login, String prevName, UserDataValidator validator) {
        // prevName is required because createContentView calls prevName.length() to place the
        // cursor.
        if (prevName == null) {
            throw new IllegalArgumentException("name == null");
        }
        RenameDialog instance = new RenameDialog();
        Bundle arguments = createArguments(titleResourceId, login, prevName, validator);
        instance.setArguments(arguments);
        return instance;
    }

    protected static Bundle createArguments(int titleResourceId, String login, String prevName, UserDataValidator validator) {
        // The message resource id is passed as 0; only the title is given.
        Bundle args = TextInputDialog.createArguments(titleResourceId, 0);
        args.putSerializable("arg_login", login);
        args.putString("arg_prev_name", prevName);
        args.putSerializable("arg_validator", validator);
        return args;
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater) {
        View content = super.createContentView(layoutInflater);
        String prevName = getArguments().getString("arg_prev_name");
        // Looks up the same R.id.text field that the superclass has already wired, so it can be
        // adjusted further.
        inputField = (EditText) content.findViewById(R.id.text);
        // This replaces the whole input type with plain text and the cap-sentences flag.
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputField.setText(prevName);
        inputField.setSelection(prevName.length());
        inputField.setOnFocusChangeListener(this);
        // The filter is set after setText, so a previous name longer than 30 characters is kept
        // whole; only later edits are limited.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the focus listener that points back to this fragment once its view is gone.
        inputField.setOnFocusChangeListener(null);
    }

    @Override
    protected void onOkClicked() {
        Fragment target = getTargetFragment();
        // Nothing is sent when no target fragment is set.
        if (target != null) {
            String newName = inputField.getText().toString().trim();
            UserDataValidator validator = (UserDataValidator) getArguments().getSerializable("arg_validator");
            UserDataValidator.Result validationResult = validator.getValidationResult(newName);
            if (validationResult.isError()) {
                // The target is cast to SnackbarListener here, so it must implement it; after the
                // error is shown the method returns without sending a result.
                SnackbarFactory.from(getContext()).builder().error().listener((SnackbarListener) target)
                        .message(validationResult.getErrorMessage(getActivity()))
                        .show();
                return;
            }
            Intent data = new Intent();
            // The result carries every original argument plus the new name under arg_name,
            // delivered with RESULT_OK and the target request code.
            data.putExtras(getArguments());
            data.putExtra("arg_name", newName);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
