package ru.pelraro.flexsettings;

import android.support.v7.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.flexsettings.field.FlexField;

/**
 * Base of a screen that edits settings laid out by a FlexField schema; the subclass applies the
 * resulting JSON.
 */
public abstract class FlexSettingsActivity extends AppCompatActivity {

    public abstract void applySettings(String settings);

    /**
     * The JSON text of the values of a settings tree; unset fields are left out.
     */
    protected String toJson(FlexField settings) {
        return toJsonObject(settings.asObject()).toString();
    }

    private static JSONObject toJsonObject(FlexField.ObjectField field) {
        if (field.getChild("") != null && field.getValue() instanceof JSONObject) {
            // A map keeps the object it was given whole.
            return (JSONObject) field.getValue();
        }
        JSONObject json = new JSONObject();
        for (FlexField child : field.getChildren()) {
            try {
                if (child instanceof FlexField.ObjectField) {
                    JSONObject value = toJsonObject(child.asObject());
                    if (value.length() > 0) {
                        json.put(child.getName(), value);
                    }
                } else if (child.getValue() != null) {
                    json.put(child.getName(), child.getValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }
}
