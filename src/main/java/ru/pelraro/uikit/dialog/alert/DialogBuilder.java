/*
 * Wraps an AppCompat AlertDialog.Builder. Each setter forwards to it and returns this, so calls
 * can be chained. create() builds an AlertDialog and wraps it in AlertDialogWrapper, and show()
 * does the same and then shows it. The button styling is only a flag until createDialog() reads
 * it, so applyButtonStyle() must be called before create() or show() for it to take effect.
 */
package ru.pelraro.uikit.dialog.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import ru.pelraro.uikit.dialog.AlertDialogWrapper;

/**
 * Builds the app's alert dialogs (AppCompat); {@link #applyButtonStyle()} paints the buttons in
 * the theme accent colour once the dialog is shown.
 */
public class DialogBuilder {

    /**
     * Holds every title, message, button, list and view setting until create(); its context is the
     * themed one that getContext() returns.
     */
    private final AlertDialog.Builder mBuilder;
    /**
     * False unless applyButtonStyle() was called; dialogs built before that call get no show
     * listener and keep their default button colours.
     */
    private boolean mButtonStyle;

    public DialogBuilder(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public DialogBuilder(Context context, int themeResId) {
        mBuilder = new AlertDialog.Builder(context, themeResId);
    }

    /**
     * The themed context of the dialog; views for it should be inflated with this one.
     */
    public Context getContext() {
        return mBuilder.getContext();
    }

    public DialogBuilder setTitle(@StringRes int titleId) {
        mBuilder.setTitle(titleId);
        return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
        mBuilder.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(@StringRes int messageId) {
        mBuilder.setMessage(messageId);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        mBuilder.setMessage(message);
        return this;
    }

    public DialogBuilder setIcon(Drawable icon) {
        mBuilder.setIcon(icon);
        return this;
    }

    public DialogBuilder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(textId, listener);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(textId, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    public DialogBuilder setNeutralButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setNeutralButton(textId, listener);
        return this;
    }

    public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        mBuilder.setItems(items, listener);
        return this;
    }

    public DialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        mBuilder.setAdapter(adapter, listener);
        return this;
    }

    public DialogBuilder setView(View view) {
        mBuilder.setView(view);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mBuilder.setOnCancelListener(listener);
        return this;
    }

    /**
     * Only sets the flag; the colours themselves are applied by a show listener each time a dialog
     * built afterwards is shown.
     */
    public DialogBuilder applyButtonStyle() {
        mButtonStyle = true;
        return this;
    }

    public AlertDialogWrapper create() {
        // Each call builds a fresh AlertDialog from the current settings, so two calls give two
        // independent dialogs.
        return new AlertDialogWrapper(createDialog());
    }

    public AlertDialogWrapper show() {
        return create().show();
    }

    /**
     * Subclasses can override this to change the AlertDialog that create() wraps.
     */
    protected AlertDialog createDialog() {
        final AlertDialog dialog = mBuilder.create();
        if (mButtonStyle) {
            // Painting is deferred to show time so it runs after the dialog has been set up and
            // its buttons can be looked up; setting this listener replaces any show listener the
            // dialog had.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Uses the captured dialog rather than d; both are the same object, and this
                    // one is already typed as AlertDialog.
                    paintButtons(dialog);
                }
            });
        }
        return dialog;
    }

    private void paintButtons(AlertDialog dialog) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an accent defined as a reference is followed through to its
        // final value; if the theme has no colorAccent, the method returns and the buttons keep
        // their theme colours.
        if (!dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            return;
        }
        // All three standard buttons are tried, whichever of them the dialog was given.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            // getButton can return null; such buttons are skipped, not painted.
            if (button != null) {
                // value.data is used as the packed ARGB colour resolved from the theme.
                button.setTextColor(value.data);
            }
        }
    }
}
