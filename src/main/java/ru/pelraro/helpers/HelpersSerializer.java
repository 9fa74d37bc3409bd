/*
 * Turns the in-memory helpers of all accounts into one JSON string, one array per login with an
 * object per helper; only thread helpers carry the enabled flag.
 */
package ru.pelraro.helpers;

import android.util.SparseArray;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of all accounts as JSON: {"login": [{"index": 1, "shown": true, "enabled": true}, ...]}.
 */
public final class HelpersSerializer {

    private HelpersSerializer() {
    }

    public static String serialize(Map<String, SparseArray<HelperState>> helpers) throws JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, SparseArray<HelperState>> account : helpers.entrySet()) {
            JSONArray states = new JSONArray();
            SparseArray<HelperState> array = account.getValue();
            // SparseArray is walked by position, so entries come out in ascending index order; an
            // account whose only helper is an enabled, unshown thread helper at index 1 gives
            // [{"index":1,"shown":false,"enabled":true}].
            for (int i = 0; i < array.size(); i++) {
                HelperState state = array.valueAt(i);
                JSONObject item = new JSONObject()
                        .put("index", state.getIndex())
                        .put("shown", state.wasShown());
                if (state instanceof ThreadHelperSettings) {
                    item.put("enabled", ((ThreadHelperSettings) state).isEnabled());
                }
                states.put(item);
            }
            root.put(account.getKey(), states);
        }
        // An empty map gives "{}".
        return root.toString();
    }
}
