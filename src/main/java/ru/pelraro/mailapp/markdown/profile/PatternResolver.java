/*
 * Base class for resolvers keyed by a regular expression. The string overload tests the path and,
 * on a hit, hands the matcher to the subclass.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.support.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailapp.markdown.variable.VariableValue;

public abstract class PatternResolver implements Resolver {

    private final Pattern pattern;

    public PatternResolver(final String pathPattern) {
        this.pattern = Pattern.compile(pathPattern);
    }

    @Nullable
    @Override
    public VariableValue resolve(final String varPath) {
        final Matcher matcher = pattern.matcher(varPath);
        // find() accepts the pattern anywhere in the path rather than requiring a full match. Its
        // groups are then filled for the subclass to read.
        if (matcher.find()) {
            return resolve(matcher);
        }
        return null;
    }

    @Nullable
    protected abstract VariableValue resolve(final Matcher matcher);

}
