/*
 * Answers "/threads_enabled" with the threads setting, read through BaseSettingsActivity on each
 * call. It always returns a value and never null.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class ThreadsEnabledResolver extends ContextResolver {

    public ThreadsEnabledResolver(Context context) {
        super("/threads_enabled", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        return new BooleanVariable(BaseSettingsActivity.isThreadsEnabled(getContext()));
    }

}
