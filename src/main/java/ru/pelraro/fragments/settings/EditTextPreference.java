/*
 * Edits a single stored string through a dialog built with DialogBuilder instead of the platform
 * dialog. One EditText is created in the constructor and moved into the container of each new
 * dialog, so its content and state outlive each dialog. The button pressed is recorded by onClick
 * and read in onDismiss, which decides whether the typed value is saved through the change
 * listener and setText. The context must be a PreferenceHost, which has the preference registered
 * while the dialog is open. An open dialog's state is saved with the preference and the dialog is
 * shown again on restore.
 */
package ru.pelraro.fragments.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.uikit.view.FilteredEditText;

public class EditTextPreference extends DialogPreference {
    private EditText editText;
    private String text;
    private Dialog dialog;
    private DialogBuilder dialogBuilder;
    /**
     * Reset to negative before every show, so closing the dialog without pressing a button counts
     * as cancel.
     */
    private int clickedButton;

    public EditTextPreference(Context context) {
        this(context, null);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditText(context, attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEditText(context, attrs);
    }

    /**
     * The editor is built in the builder's context so it matches the dialog's theme, and is given
     * a fixed id.
     */
    private void initEditText(Context context, AttributeSet attrs) {
        final DialogBuilder builder = new DialogBuilder(context);
        final Context dialogContext = builder.getContext();
        editText = new FilteredEditText(dialogContext, attrs);
        editText.setId(R.id.edit);
    }

    public void setText(String text) {
        // Dependents are notified only when the blocking result flips, e.g. from empty text to
        // "abc" but not from "abc" to "abcd".
        final boolean wasBlocking = shouldDisableDependents();

        this.text = text;
        persistString(text);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    public String getText() {
        return text;
    }

    @Override
    protected void showDialog(Bundle state) {
        Context context = getContext();

        clickedButton = DialogInterface.BUTTON_NEGATIVE;

        dialogBuilder = new DialogBuilder(context)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            dialogBuilder.setView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }

        ((PreferenceHost) getContext()).registerPreference(this);
        // The state bundle is non-null only when the dialog is reopened from
        // onRestoreInstanceState.
        dialog = dialogBuilder.create().getDialog();
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        configureDialogWindow(dialog);
        // Dismissal, by a button or otherwise, ends up in onDismiss, which unregisters the
        // preference and reports the result.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final EditText editText = this.editText;

        editText.setText(getText());
        // The editor's own text is used, so a null stored text leaves an empty editor. The cursor
        // goes to the end of the text.
        editText.setSelection(editText.getText().length());

        // The same editor is reused for every dialog, and a view can have only one parent, so it
        // is detached from the previous dialog's layout before being added to the new one.
        ViewParent oldParent = editText.getParent();
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(editText);
            }
            attachEditText(view, editText);
        }
    }

    /**
     * If the layout has no container with that id, the editor is simply not shown.
     */
    protected void attachEditText(View view, EditText editText) {
        ViewGroup container = (ViewGroup) view.findViewById(R.id.edittext_container);
        if (container != null) {
            container.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected View onCreateDialogView() {
        // Relies on showDialog having already set dialogBuilder, since the view is inflated in
        // that builder's context.
        LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
        return inflater.inflate(R.layout.preference_dialog_edittext, null);
    }

    @Override
    public void onActivityDestroy() {
        // Dismissing here still runs onDismiss, so the preference is unregistered from the host.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a positive close saves, and a change listener returning false vetoes the new value.
        if (positiveResult) {
            String value = editText.getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickedButton = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((PreferenceHost) getContext()).unregisterPreference(this);
        // Clearing the dialog makes onSaveInstanceState treat it as closed from now on.
        this.dialog = null;
        onDialogClosed(clickedButton == DialogInterface.BUTTON_POSITIVE);
    }

    private void configureDialogWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        // Keeps the keyboard up while the dialog is open so the text can be edited at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the persisted string is used, falling back to the current text if
        // nothing is stored.
        setText(restorePersistedValue? getPersistedString(text) : (String) defaultValue);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Null or empty text disables dependent preferences, as does anything the base class
        // already blocks on.
        return TextUtils.isEmpty(text) || super.shouldDisableDependents();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Extra state is written only while the dialog is open; otherwise the base state is
        // enough.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.isDialogShowing = true;
        myState.dialogState = dialog.onSaveInstanceState();
        // The editor's own state is nested in the dialog bundle under a fixed key.
        myState.dialogState.putParcelable("editText", editText.onSaveInstanceState());
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class is compared, so any other state goes to the base class untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.isDialogShowing) {
            showDialog(myState.dialogState);
        }
    }

    private static class SavedState extends Preference.BaseSavedState {
        boolean isDialogShowing;
        Bundle dialogState;

        public SavedState(Parcel source) {
            super(source);
            // Fields are read in the same order writeToParcel writes them, with the flag stored as
            // 1 or 0.
            isDialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public final static Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
