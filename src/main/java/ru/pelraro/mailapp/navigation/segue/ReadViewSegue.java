package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.handler.ClickerLinkHandler;
import ru.pelraro.mailapp.navigation.handler.ExternalViewHandler;
import ru.pelraro.mailapp.navigation.handler.TrustedUrlHandler;
import ru.pelraro.mailapp.navigation.result.UrlNavigationResult;

/**
 * Web links of the read view: trusted ones in the authorized web view, clicker-wrapped ones and
 * those an outside app claims, and any other http(s) link in a custom tab.
 */
public class ReadViewSegue extends Segue {
    public ReadViewSegue(Context context) {
        super(context, new TrustedUrlHandler(context), new ClickerLinkHandler(context), new ExternalViewHandler(context));
    }

    @Nullable
    @Override
    public NavigationResult navigate(@NonNull String url) {
        NavigationResult result = super.navigate(url);
        String scheme = Uri.parse(url).getScheme();
        if (result == null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            result = new UrlNavigationResult(url);
        }
        return result;
    }
}
