package ru.pelraro.mailapp.navigation.result;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.launch.NavigationCommand;

/**
 * The url is a web page: it opens in a custom tab.
 */
public class UrlNavigationResult implements NavigationResult {

    private final String mUrl;

    public UrlNavigationResult(@NonNull String url) {
        mUrl = url;
    }

    @Override
    public void apply(@NonNull NavigationCommand command) {
        command.openInChromeTab(mUrl);
    }
}
