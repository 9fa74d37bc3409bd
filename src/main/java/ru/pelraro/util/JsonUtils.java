/*
 * Static helpers that read an optional string from a JSONObject and convert a list of strings to
 * and from JSON array text. A text that fails to parse is logged, and the caller gets an empty
 * list instead of an exception.
 */
package ru.pelraro.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Log;

public class JsonUtils {

    private static final Log LOG = Log.getLog(JsonUtils.class);

    private JsonUtils() {
    }

    /**
     * The string under the key; the fallback when the key is missing or null.
     */
    public static String getString(JSONObject object, String key, String fallback) {
        // isNull is true both for a missing key and for a JSON null, so both return the fallback.
        return object.isNull(key) ? fallback : object.optString(key, fallback);
    }

    public static String serializeStringList(List<String> list) {
        return new JSONArray(list).toString();
    }

    /**
     * An empty list for null, empty or broken text.
     */
    public static List<String> deserializeStringList(String json) {
        List<String> result = new ArrayList<>();
        // Null or empty text returns an empty list without attempting a parse or writing a log
        // entry.
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            LOG.w("Broken string list " + json, e);
            // Drops any items added before the failure, so broken text always yields an empty
            // list, never a partial one.
            result.clear();
        }
        return result;
    }
}
