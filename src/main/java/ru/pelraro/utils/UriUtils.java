package ru.pelraro.utils;

import android.net.Uri;

public class UriUtils {

    private UriUtils() {
    }

    /**
     * The url with the query parameters of params added; a parameter params also holds replaces
     * the url's own values.
     */
    public static Uri appendQueryParameters(Uri url, Uri params) {
        Uri.Builder builder = url.buildUpon().clearQuery();
        for (String name : url.getQueryParameterNames()) {
            if (params.getQueryParameter(name) == null) {
                for (String value : url.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        for (String name : params.getQueryParameterNames()) {
            for (String value : params.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build();
    }
}
