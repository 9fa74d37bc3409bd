/*
 * Dialog with one text field and OK and Cancel buttons, on which subclasses build input dialogs by
 * overriding createContentView, onOkClicked and onCancelled. onCreateDialog gets its view from
 * createContentView and wires the buttons. Both the Cancel button and a dialog cancel end in
 * onCancelled. Giving the field focus forces the soft keyboard to show.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class TextInputDialog extends AbstractAccessDialogFragment implements View.OnFocusChangeListener {
    private EditText textField;

    /**
     * Title and message are stored as resource ids; getTitleText reads the title back with
     * getString.
     */
    protected static Bundle createArguments(int titleResourceId, int messageResourceId) {
        Bundle args = new Bundle();
        args.putInt("title", titleResourceId);
        args.putInt("message", messageResourceId);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        DialogBuilder builder = new DialogBuilder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(builder.getContext());
        // Overridable; a subclass may call super and then adjust the returned view.
        View layout = createContentView(layoutInflater);
        builder.setTitle(getTitleText());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOkClicked();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelled();
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Routes the dialog's cancel to this fragment's onCancel, which calls onCancelled.
                TextInputDialog.this.onCancel(dialog);
            }
        }).setView(layout);
        return builder.create().getDialog();
    }

    protected View createContentView(LayoutInflater layoutInflater) {
        View content = layoutInflater.inflate(R.layout.dlg_folder_pass, null, false);
        EditText oldFolderName = (EditText) content.findViewById(R.id.text);
        // The fragment listens for focus so that onFocusChange can show the keyboard when the
        // field gains focus.
        oldFolderName.setOnFocusChangeListener(this);
        setTextField(oldFolderName);
        return content;
    }

    protected void onOkClicked() {
    }

    protected void onCancelled() {
    }

    public void setTextField(EditText textField) {
        this.textField = textField;
    }

    /**
     * Returns the field stored by setTextField, which is null until createContentView has run.
     */
    public EditText isOnlyAttachedAndSaved() {
        return textField;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onCancelled();
    }

    public CharSequence getTitleText() {
        // The title id must be a valid string resource.
        return getString(getArguments().getInt("title"));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // Applied only when both the dialog and its window exist; losing focus changes
                    // nothing.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }
}
