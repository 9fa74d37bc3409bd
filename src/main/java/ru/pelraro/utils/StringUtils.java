package ru.pelraro.utils;

/**
 * String helpers for one-line views.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Folds line breaks and whitespace runs into single spaces and trims; null gives "".
     */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }
}
