/*
 * Copies a fixed text to the system clipboard as one plain-text clip with a label, then shows a
 * confirmation message through SnackbarFactory. A tap and a long press both go through
 * copyToClipboard, which sets the clip first and then shows the message.
 */
package ru.pelraro.fragments.mailbox;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.util.SnackbarFactory;

public class CopyToClipboardListener implements View.OnClickListener, View.OnLongClickListener {

    @StringRes
    private final int labelResId;
    private final String text;
    @StringRes
    private final int toastResId;

    /**
     * Uses R.string.copied_to_clipboard_toast as the confirmation message.
     */
    public CopyToClipboardListener(@StringRes int labelResId, String text) {
        this(labelResId, text, R.string.copied_to_clipboard_toast);
    }

    public CopyToClipboardListener(@StringRes int labelResId, String text, @StringRes int toastResId) {
        this.labelResId = labelResId;
        this.text = text;
        this.toastResId = toastResId;
    }

    @Override
    public boolean onLongClick(View v) {
        copyToClipboard(v.getContext());
        // Returning true marks the long press as consumed, so the view does not also run a click
        // for it.
        return true;
    }

    @Override
    public void onClick(View v) {
        copyToClipboard(v.getContext());
    }

    public void copyToClipboard(Context context) {
        setClipboardData(context);
        showCopiedToast(context);
    }

    private void setClipboardData(Context context) {
        // The label is resolved from labelResId on each copy. The one item carries text, and the
        // description declares text/plain.
        ClipData clip = new ClipData(context.getString(labelResId), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(text));
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    private void showCopiedToast(Context context) {
        SnackbarFactory.from(context).builder().message(toastResId).show();
    }
}
