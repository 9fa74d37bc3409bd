/*
 * Matches only when the first path segment is exactly "settings". A path of "/settings/filters"
 * qualifies, while "/messages/settings" does not. The whole URL goes to AuthorizedWebViewActivity
 * under "extra_url". Any other URL, including one with no path, gives null.
 */
package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.mailapp.AuthorizedWebViewActivity;
import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.IntentNavigationResult;

/**
 * A link to the account's settings pages (".../settings...") opens in the authorized web view,
 * signed in as the current account.
 */
public class AccountSegue extends Segue {
    public AccountSegue(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult navigate(@NonNull String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        if (!segments.isEmpty() && "settings".equals(segments.get(0))) {
            Intent intent = new Intent(getContext(), AuthorizedWebViewActivity.class);
            intent.putExtra("extra_url", url);
            return new IntentNavigationResult(intent);
        }
        return null;
    }
}
