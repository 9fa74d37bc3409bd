package ru.pelraro.uikit.view;

/**
 * Font families the app's text views can switch to (see {@link FontTextView#obtainFont}).
 */
public final class Fonts {

    public static final String ROBOTO_REGULAR_TTF = "sans-serif";
    public static final String FONT_ROBOTO_MEDIUM = "sans-serif-medium";

    private Fonts() {
    }
}
