package ru.pelraro.mailapp.experiment;

import android.content.Context;

/**
 * Keeps the application context for experiment parts, so a builder started from an activity does
 * not hold the activity.
 */
public class ContextHolder {

    private final Context context;

    public ContextHolder(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
