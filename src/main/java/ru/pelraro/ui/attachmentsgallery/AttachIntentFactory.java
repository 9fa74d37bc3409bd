package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Builds the intents that hand a saved attachment to another app: open it or share it.
 */
public class AttachIntentFactory {

    private final String mMimeType;

    /**
     * The context is the caller's screen; the intents need nothing from it.
     */
    public AttachIntentFactory(Context context, String mimeType) {
        mMimeType = mimeType;
    }

    public Intent createOpenIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mMimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Wrapped in a chooser, so the user picks the target app each time.
     */
    public Intent createShareIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mMimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, file.getName());
    }
}
