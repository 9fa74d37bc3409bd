/*
 * Memoizes two per-row strings for the binders: avatar URLs, keyed by name, address and size, and
 * formatted dates, keyed by Date. Each value is computed on the first miss and read from the map
 * after that, and no entry is ever removed.
 */
package ru.pelraro.fragments.adapter.mailitem;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.TimeFormatter;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

class TextCache {

    private Map<Date, String> dateCache = new HashMap<>();
    private Map<String, String> urlCache = new HashMap<>();

    String getAvatarUrl(Context context, String displayName, String address, int size) {
        // The key is plain concatenation: for example "Ann", "a" and 64 give "Anna64", and a null
        // name becomes "null".
        String key = displayName + address + size;
        if (!urlCache.containsKey(key)) {
            urlCache.put(key, AvatarUrlCreator
                    .createUrl(context, address, displayName, size));
        }
        return urlCache.get(key);
    }

    String getFormattedDate(Context context, Date date) {
        if(!dateCache.containsKey(date)) {
            String dateString;
            // A time of exactly -1000 ms is stored as an empty string instead of being formatted.
            if (date.getTime() == -1000) {
                dateString = "";
            } else {
                dateString = TimeFormatter.getInstance().formatTime(date.getTime(), context);
            }
            dateCache.put(date, dateString);
        }
        return dateCache.get(date);
    }
}
