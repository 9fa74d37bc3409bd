package ru.pelraro.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;

/**
 * Matches a link against the trusted URL patterns of the configuration. Only http(s) links with a
 * host can be trusted; the whole link must match a pattern.
 */
public class TrustedUrlMatcher {

    private final Map<String, Pattern> mPatterns;

    public TrustedUrlMatcher(Context context) {
        this(getTrustedUrls(context));
    }

    TrustedUrlMatcher(Map<String, Pattern> patterns) {
        mPatterns = patterns == null ? Collections.<String, Pattern>emptyMap() : patterns;
    }

    /**
     * @return the name of the first pattern the url matches, or null when it is not trusted
     */
    @Nullable
    public String match(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        for (Map.Entry<String, Pattern> entry : mPatterns.entrySet()) {
            if (entry.getValue() != null && entry.getValue().matcher(url).matches()) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static Map<String, Pattern> getTrustedUrls(Context context) {
        Configuration configuration = ConfigurationRepository.from(context).getConfiguration();
        return configuration == null ? null : configuration.getTrustedUrls();
    }
}
