package ru.pelraro.utils.strings;

import android.text.TextUtils;

import java.util.Collection;

/**
 * Joins items for a message: "a, b, c".
 */
public class ListFormatter {

    private ListFormatter() {
    }

    public static String join(Collection<?> items) {
        return TextUtils.join(", ", items);
    }
}
