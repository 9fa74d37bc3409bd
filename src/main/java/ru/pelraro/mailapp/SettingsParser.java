package ru.pelraro.mailapp;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.flexsettings.field.FlexField;

/**
 * Checks a settings document against the schema of DefaultFlexSettings. A value of the wrong type
 * is reported to the error reporter and dropped, so its section falls back to defaults while the
 * rest of the document is kept. Keys the schema does not know are kept as they are.
 */
public class SettingsParser {

    private final LoginCallback mErrorReporter;

    public SettingsParser(@NonNull LoginCallback errorReporter) {
        mErrorReporter = errorReporter;
    }

    @NonNull
    public EmptySettingsConfig parse(@NonNull JSONObject json) throws JSONException, RequiredFieldException {
        if (json.optJSONObject(AppSettings.KEY_CONFIG) == null) {
            throw new RequiredFieldException(AppSettings.KEY_CONFIG);
        }
        JSONObject copy = new JSONObject(json.toString());
        check(copy, DefaultFlexSettings.build().asObject(), "");
        return new EmptySettingsConfig(copy);
    }

    private void check(JSONObject json, FlexField.ObjectField schema, String path) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String key : keys) {
            FlexField field = schema.getChild(key);
            if (field == null) {
                continue;
            }
            Object value = json.opt(key);
            String fullName = path.isEmpty() ? key : path + "." + key;
            if (!field.accepts(value)) {
                json.remove(key);
                mErrorReporter.onResult(fullName, "unexpected value: " + value, "default value applied");
            } else if (field instanceof FlexField.ObjectField) {
                check((JSONObject) value, field.asObject(), fullName);
            }
        }
    }
}
