package ru.pelraro.mailapp;

import android.support.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings that start empty (every getter gives its default) and take values from other settings
 * through merge.
 */
public class EmptySettingsConfig extends AppSettings {

    public EmptySettingsConfig() {
        this(new JSONObject());
    }

    public EmptySettingsConfig(@NonNull JSONObject json) {
        super(json);
    }

    /**
     * Copies in the values of other that this one lacks; values already here are kept. Merging in
     * order of priority therefore lets the first source that sets a value win.
     */
    public void merge(@NonNull AppSettings other) {
        fillMissing(getJson(), other.getJson());
    }

    private static void fillMissing(JSONObject target, JSONObject source) {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = source.opt(key);
            Object existing = target.opt(key);
            try {
                if (existing == null) {
                    target.put(key, value instanceof JSONObject ? copy((JSONObject) value) : value);
                } else if (existing instanceof JSONObject && value instanceof JSONObject) {
                    fillMissing((JSONObject) existing, (JSONObject) value);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JSONObject copy(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }
}
