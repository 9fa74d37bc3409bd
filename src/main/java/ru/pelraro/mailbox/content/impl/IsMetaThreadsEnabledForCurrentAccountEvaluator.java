package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;

/**
 * Reports whether metathreads are on for the current account; the value passed in is ignored.
 */
public class IsMetaThreadsEnabledForCurrentAccountEvaluator implements AnalyticsEvaluator<Object> {

    private final Context mContext;

    public IsMetaThreadsEnabledForCurrentAccountEvaluator(Context context) {
        mContext = context;
    }

    @Override
    public String evaluate(Object value) {
        return String.valueOf(ThreadPreferenceActivity.isMetaThreadsEnabled(mContext));
    }

    public boolean abort() {
        return false;
    }
}
