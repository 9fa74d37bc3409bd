/*
 * Compiles each configured regular expression into a new map under its own key; one malformed
 * expression throws PatternSyntaxException, and no map is returned.
 */
package ru.pelraro.config.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class PatternMapper {
    public Map<String, Pattern> compilePatterns(Map<String, String> source) {
        HashMap<String, Pattern> result = new HashMap<>();
        Set<Map.Entry<String, String>> entries = source.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            // A null expression throws NullPointerException here.
            result.put(entry.getKey(), Pattern.compile(entry.getValue()));
        }
        return result;
    }
}
