/*
 * Turns the three colour strings of a ToolbarColorsSource into a
 * Configuration.MassOperationsToolbarColors, setting each colour only when its string is non-empty
 * so that unset ones keep whatever the new object holds by default.
 */
package ru.pelraro.config.dto;

import android.graphics.Color;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.Configuration;

public class MassOperationsToolbarColorsMapper {

    public Configuration.MassOperationsToolbarColors mapToolbarColors(ToolbarColorsSource source) {
        Configuration.MassOperationsToolbarColors result = new Configuration.MassOperationsToolbarColors();

        Integer backgroundColor = parseHexColor(source.getBackgroundColor());
        if (backgroundColor != null) {
            result.setBackgroundColor(backgroundColor);
        }

        Integer buttonColor = parseHexColor(source.getButtonColor());
        if (buttonColor != null) {
            result.setButtonColor(buttonColor);
        }

        Integer inactiveTextColor = parseHexColor(source.getInactiveTextColor());
        if (inactiveTextColor != null) {
            result.setInactiveTextColor(inactiveTextColor);
        }

        return result;
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException for text it cannot read, which is not caught here; null or empty
     * input maps to null.
     */
    private Integer parseHexColor(String color) {
        return TextUtils.isEmpty(color) ? null : Color.parseColor(color);
    }

    public interface ToolbarColorsSource {

        String getBackgroundColor();

        String getButtonColor();

        String getInactiveTextColor();
    }
}
