/*
 * Handles links of the one URI scheme given at construction. A matching link becomes a VIEW intent
 * when some installed activity can take it, or a message naming the scheme when none can. Links
 * with any other scheme give null.
 */
package ru.pelraro.mailapp.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.IntentNavigationResult;
import ru.pelraro.mailapp.navigation.result.MessageNavigationResult;

public class SchemeHandler extends UrlHandler {
    private final String scheme;

    public SchemeHandler(Context context, String scheme) {
        super(context);
        // A null scheme would make equalsIgnoreCase in resolve throw, so it is refused here.
        if (scheme == null || scheme.isEmpty()) {
            throw new IllegalArgumentException("Scheme can not be null or empty!");
        }
        this.scheme = scheme;
    }


    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        Uri parsedUrl = Uri.parse(url);
        // Case is ignored, so HTTP and http match the same handler; a link without a scheme has a
        // null getScheme and never matches.
        if (!scheme.equalsIgnoreCase(parsedUrl.getScheme())) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(parsedUrl);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            return new IntentNavigationResult(intent);
        } else {
            // no_app_to_open_link is used as a format string, with the scheme as its one argument.
            String message = String.format(getContext().getString(R.string.no_app_to_open_link), scheme);
            return new MessageNavigationResult(message);
        }
    }
}
