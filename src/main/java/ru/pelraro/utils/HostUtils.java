package ru.pelraro.utils;

import android.net.Uri;

public class HostUtils {

    private HostUtils() {
    }

    /**
     * The host of a url; a bare host ("pelraro.ru") is taken as an https url. Null when there is
     * none.
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
    }
}
