/*
 * Base for confirm-or-cancel dialogs with an optional checkbox whose state is saved to
 * SharedPreferences when the user confirms. Subclasses build their arguments through Builder,
 * which writes id, folder id, title, message and an EditorFactory into one Bundle. OK calls
 * onConfirmed, which sends RESULT_OK with the editor factory, runs onConfirmHook and saves the
 * checkbox state. Cancel sends the default result. Both buttons then dismiss the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.my.mail.R;

import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public abstract class RepeatDialogFragment extends ResultReceiverDialog {

    private CheckBox showAgainCheckBox;

    public static class Builder {
        /**
         * build returns this same Bundle, so any with call made after build still changes it.
         */
        private final Bundle args = new Bundle();

        protected Builder() {
        }

        public Builder withId(long id) {
            args.putLong("id", id);
            return this;
        }

        public Builder withFolderId(long folderId) {
            args.putLong("folder_id", folderId);
            return this;
        }

        public Builder withTitle(@StringRes int titleResId) {
            args.putInt("title", titleResId);
            return this;
        }

        public Builder withMessage(@StringRes int messageResId) {
            args.putInt("message", messageResId);
            return this;
        }

        public Builder withEditorFactory(@NonNull EditorFactory factory) {
            args.putSerializable("editor_factory", factory);
            return this;
        }

        public Bundle build() {
            return args;
        }
    }

    protected static Builder builder() {
        return new Builder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected String getMessageText() {
        return getString(getArguments().getInt("message"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(builder.getContext());
        // The layout is inflated even when shouldShowCheckBox is false, so showAgainCheckBox is
        // always assigned once onCreateDialog has run.
        View layout = layoutInflater.inflate(R.layout.repeat_dialog_layout, null);
        showAgainCheckBox = (CheckBox) layout.findViewById(R.id.show_dialog_again);
        if (shouldShowCheckBox()) {
            builder.setView(layout);
        }
        return builder.setTitle(getTitleResId())
                .setMessage(getMessageText())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmed();
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancelClicked();
                    }
                })
                .applyButtonStyle()
                .create()
                .getDialog();
    }

    protected int getTitleResId() {
        return getArguments().getInt("title");
    }

    public boolean isShowAgainChecked() {
        // Valid only after onCreateDialog has assigned the checkbox; before that the field is
        // null.
        return showAgainCheckBox.isChecked();
    }

    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    protected CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    /**
     * Requires an EditorFactory in the arguments, put there by withEditorFactory; getSerializable
     * returns null for a missing key.
     */
    protected EntityAction.Entity getEntity() {
        return getEditorFactory().getEntity();
    }

    protected void onConfirmHook() {
        //empty
    }

    protected void onConfirmed() {
        // The result is sent first, then the hook runs, then the preference is written.
        sendResult(Activity.RESULT_OK, new Intent().putExtra("editor_factory", getArguments().getSerializable("editor_factory")));
        onConfirmHook();
        saveShowAgainPreference();
    }

    protected void saveShowAgainPreference() {
        FragmentActivity activity = getActivity();
        // Nothing is written when the fragment is not shown as a dialog or when the checkbox is
        // hidden.
        if (getShowsDialog() && shouldShowCheckBox()) {
            // Builder does not set pref_key, so the subclass must put it into the arguments.
            // Example: a checked box stores false under that key, and an unchecked box stores
            // true.
            String keyToLoad = getArguments().getString("pref_key");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putBoolean(keyToLoad, !isShowAgainChecked()).apply();
        }
    }

    protected void onCancelClicked() {
        sendDefaultResult();
        dismissAllowingStateLoss();
    }

    /**
     * Subclasses return false to hide the checkbox, which also stops saveShowAgainPreference from
     * writing.
     */
    public boolean shouldShowCheckBox() {
        return true;
    }
}
