package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

/**
 * Resolves "/context/{key}" to the value stored under that key in the application's default
 * preferences. A key with no stored value, or with a value of another type, gives null.
 */
public class ContextVariableResolver extends ContextResolver {

    public ContextVariableResolver(final Context context) {
        super("/context/(\\w+)", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        final String key = matcher.group(1);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final Object value = prefs.getAll().get(key);
        if (value instanceof Boolean) {
            return new BooleanVariable((Boolean) value);
        } else if (value instanceof Integer) {
            return new IntVariable((Integer) value);
        } else if (value instanceof String) {
            return new StringVariable((String) value);
        }
        return null;
    }
}
