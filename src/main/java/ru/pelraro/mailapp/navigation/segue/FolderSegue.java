/*
 * Matches when the last two path segments are "messages" and an all-digit id, wherever they sit in
 * the path. A path ending ".../inbox/messages/42" opens folder 42. The id is sent as a long with
 * an action read from resources, limited to this app's package.
 */
package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.IntentNavigationResult;

/**
 * A link to a folder (".../messages/<folder id>") opens that folder's list.
 */
public class FolderSegue extends Segue {
    public FolderSegue(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult navigate(@NonNull String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        int size = segments.size();
        // Digits alone do not guarantee that the id fits in a long. A twenty-digit id passes
        // isDigitsOnly but fails parseLong, and the URL then gives null.
        if (size >= 2 && "messages".equals(segments.get(size - 2)) && TextUtils.isDigitsOnly(segments.get(size - 1))) {
            long folderId;
            try {
                folderId = Long.parseLong(segments.get(size - 1));
            } catch (NumberFormatException e) {
                return null;
            }
            Context context = getContext();
            return new IntentNavigationResult(new Intent(context.getString(R.string.action_open_meta_thread_folder))
                    .setPackage(context.getPackageName())
                    .putExtra("extra_meta_thread_folder", folderId));
        }
        return null;
    }
}
