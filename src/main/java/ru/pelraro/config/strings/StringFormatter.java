package ru.pelraro.config.strings;

import android.support.annotation.StringRes;
import android.widget.TextView;

import ru.pelraro.config.translations.TranslationUtils;

/**
 * Sets view texts from string resources, taking the configuration's override of a string when
 * there is one.
 */
public final class StringFormatter {

    private StringFormatter() {
    }

    public static void setText(TextView view, @StringRes int resId) {
        TranslationUtils.setText(view, resId);
    }
}
