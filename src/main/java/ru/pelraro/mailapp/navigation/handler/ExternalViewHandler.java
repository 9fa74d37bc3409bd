/*
 * Offers an app chooser for a link when ExternalBrowserChecker reports an external handler for it,
 * and returns null otherwise.
 */
package ru.pelraro.mailapp.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import ru.pelraro.mailapp.navigation.ExternalBrowserChecker;
import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.IntentNavigationResult;

public class ExternalViewHandler extends UrlHandler {
    public ExternalViewHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        if (new ExternalBrowserChecker(getContext()).hasExternalHandler(url)) {
            // Wrapping the VIEW intent in createChooser makes the user pick an app each time,
            // under the action_open_in title, instead of a default app opening directly.
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse(url)),
                    getContext().getString(R.string.action_open_in));
            return new IntentNavigationResult(intent);
        }
        return null;
    }
}
