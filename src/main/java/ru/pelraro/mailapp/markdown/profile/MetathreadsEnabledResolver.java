/*
 * Answers "/profile/has_metathreads_enabled" with the metathreads setting, read through
 * ThreadPreferenceActivity on each call.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class MetathreadsEnabledResolver extends ContextResolver {

    public MetathreadsEnabledResolver(Context context) {
        super("/profile/has_metathreads_enabled", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // It never returns null, so the composite never looks past this resolver for a matching
        // path.
        return new BooleanVariable(ThreadPreferenceActivity.isMetaThreadsEnabled(getContext()));
    }

}
