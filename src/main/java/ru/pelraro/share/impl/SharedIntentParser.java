/*
 * Turns a share intent into new-mail parameters. parse gathers the stream URIs, from the list
 * extra for ACTION_SEND_MULTIPLE and otherwise from the single stream extra or the intent data,
 * and reads the text. It returns null when there is neither. Each stream not skipped by
 * isPrivateFile becomes a local attachment, with its name and size read by createAttach.
 */
package ru.pelraro.share.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters;

/**
 * Reads what another app shares with us (ACTION_SEND / ACTION_SEND_MULTIPLE): the text and the
 * streams, each stream as a local attachment with its display name and size.
 */
public class SharedIntentParser {

    private final Context mContext;

    private SharedIntentParser(Context context) {
        mContext = context;
    }

    public static SharedIntentParser from(Context context) {
        return new SharedIntentParser(context);
    }

    /**
     * Null for an intent that shares nothing.
     */
    @Nullable
    public NewMailParameters parse(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Uri> streams = new ArrayList<>();
        // Any action other than ACTION_SEND_MULTIPLE is read as a single share.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                streams.addAll(uris);
            }
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                // When the stream extra is absent, the intent's data URI is used instead.
                uri = intent.getData();
            }
            if (uri != null) {
                streams.add(uri);
            }
        }
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Text alone or streams alone are enough for a result.
        if (streams.isEmpty() && text == null) {
            return null;
        }
        NewMailParameters.Builder builder = new NewMailParameters.Builder()
                .setText(text == null ? null : text.toString());
        for (Uri uri : streams) {
            // Skipped streams are dropped silently. If every stream is skipped and there is no
            // text, the result has no attachments and null text.
            if (isPrivateFile(uri)) {
                continue;
            }
            builder.addAttachment(createAttach(uri));
        }
        return builder.build();
    }

    private MailAttacheEntryLocalFile createAttach(Uri uri) {
        // The defaults are the last path segment as name and 0 as size; the lookups below may
        // replace them.
        String name = uri.getLastPathSegment();
        long size = 0;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // File.length() gives 0 for a missing file.
            size = new File(uri.getPath()).length();
        } else {
            // The projection fixes column 0 as the display name and column 1 as the size.
            Cursor cursor = mContext.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // A null display name keeps the path segment.
                        if (!cursor.isNull(0)) {
                            name = cursor.getString(0);
                        }
                        // With no row, the size stays 0.
                        size = cursor.getLong(1);
                    }
                } finally {
                    // Closed in finally, so a failed read does not leak the cursor.
                    cursor.close();
                }
            }
        }
        return new MailAttacheEntryLocalFile(size, name, uri);
    }

    private boolean isPrivateFile(Uri uri) {
        // the app's storage root (its files dir when there is no external storage) stays attachable
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && AttachStorageManager.from(mContext).isInvalidPath(uri.getPath());
    }
}
