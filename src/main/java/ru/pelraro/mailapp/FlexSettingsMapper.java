package ru.pelraro.mailapp;

import org.json.JSONObject;

import ru.pelraro.flexsettings.field.FlexField;

/**
 * Fills a settings schema with the values of a configuration; a value of the SETTINGS copy (the
 * one the settings screen wrote) wins over the merged configuration's.
 */
public class FlexSettingsMapper {

    public static void map(FlexField.ObjectField schema, AppSettings configuration, AppSettings settings) {
        fill(schema, configuration.getJson(), settings.getJson());
    }

    private static void fill(FlexField.ObjectField schema, JSONObject base, JSONObject override) {
        for (FlexField field : schema.getChildren()) {
            if (field.getName().isEmpty()) {
                // A map: its keys are not in the schema, so the whole object is the value.
                JSONObject map = override.length() > 0 ? override : base;
                schema.setValue(map);
                continue;
            }
            Object value = override.has(field.getName()) ? override.opt(field.getName()) : base.opt(field.getName());
            if (field instanceof FlexField.ObjectField) {
                FlexField.ObjectField child = field.asObject();
                child.setValue(value instanceof JSONObject ? value : null);
                fill(child, object(base, field.getName()), object(override, field.getName()));
            } else {
                field.setValue(value);
            }
        }
    }

    private static JSONObject object(JSONObject json, String key) {
        JSONObject child = json.optJSONObject(key);
        return child != null ? child : new JSONObject();
    }
}
