/*
 * Answers "/build_config/flavor" with a fixed string, ignoring both the context and the matcher.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class FlavorResolver extends ContextResolver {

    public FlavorResolver(final Context context) {
        super("/build_config/flavor", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // A constant literal, not read from any build configuration at run time.
        return new StringVariable("example_co");
    }


}
