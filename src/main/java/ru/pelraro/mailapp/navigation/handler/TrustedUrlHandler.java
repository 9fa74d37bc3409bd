/*
 * Opens trusted links inside AuthorizedWebViewActivity. When isMailAppPackage holds and
 * TrustedUrlMatcher returns a match for the link, a click event is logged and an intent carrying
 * the link is returned. Otherwise resolve returns null.
 */
package ru.pelraro.mailapp.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailapp.AuthorizedWebViewActivity;
import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.IntentNavigationResult;
import ru.pelraro.util.TrustedUrlMatcher;

public class TrustedUrlHandler extends UrlHandler {
    public TrustedUrlHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        if (isMailAppPackage()) {
            String trustedUrl = new TrustedUrlMatcher(getContext()).match(url);
            if (trustedUrl != null) {
                // The matched value, not the full link, becomes the type parameter of the
                // analytics event.
                trackClick(trustedUrl);
                Intent intent = new Intent(getContext(), AuthorizedWebViewActivity.class);
                // The activity receives the unmodified url under extra_url, not the matched value
                // used for tracking.
                intent.putExtra("extra_url", url);
                return new IntentNavigationResult(intent);
            }
        }
        return null;
    }

    // Trusted URLs are only handled in the ru.pelraro.mailapp build
    private static boolean isMailAppPackage() {
        return "com.my.mail".equals("ru.pelraro.mailapp");
    }

    @Analytics
    private void trackClick(String type) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", String.valueOf(type));
        // The event is logged here only when the context is not AnalyticsAware; for an
        // AnalyticsAware context this method sends nothing.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("TrustedURLClick_Action", params);
        }
    }
}
