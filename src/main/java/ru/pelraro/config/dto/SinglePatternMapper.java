package ru.pelraro.config.dto;

import java.util.regex.Pattern;

public class SinglePatternMapper {
    /**
     * An empty pattern matches only the empty string. A malformed one throws
     * PatternSyntaxException.
     */
    public Pattern compilePattern(String pattern) {
        return Pattern.compile(pattern != null ? pattern : "");
    }
}
