/*
 * Flattens string resource groups into StringResEntry values, one per resource key and variant,
 * each tagged with the group's id, locale and name. Values are unescaped first. A group without
 * variants emits one entry per key with a null variant; a group with variants repeats every key
 * once for each variant.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ResourceSettings.StringResGroupSettings;
import ru.pelraro.mailbox.content.StringResEntry;

public class StringResMapper {

    public Collection<StringResEntry> mapStringResources(List<StringResGroupSettings> input) {
        ArrayList<StringResEntry> result = new ArrayList<>();
        for (StringResGroupSettings stringResGroupSettings : input) {
            List<String> variants = stringResGroupSettings.getVariants();
            // For example, a group with 3 resources and variants [a, b] yields 6 entries, while
            // with no variants it yields 3.
            if (variants.isEmpty()) {
                addEntries(result, stringResGroupSettings, null);
            } else {
                for (String variant : variants) {
                    addEntries(result, stringResGroupSettings, variant);
                }
            }
        }
        return result;
    }

    private void addEntries(ArrayList<StringResEntry> result, StringResGroupSettings stringResGroupSettings, String variant) {
        String id = stringResGroupSettings.getId();
        String locale = stringResGroupSettings.getLocale();
        String name = stringResGroupSettings.getName();
        Map<String, String> resources = stringResGroupSettings.getResources();
        Set<Map.Entry<String, String>> entries = resources.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            StringResEntry stringResEntry = new StringResEntry(entry.getKey(), unescape(entry.getValue()), variant, locale, name, id);
            result.add(stringResEntry);
        }
    }

    /**
     * Undoes backslash escapes in one pass: a backslash followed by n gives a newline, and a
     * backslash followed by any other character gives that character alone, so a doubled backslash
     * gives one backslash. For example, the text a, backslash, t, b becomes atb.
     */
    private String unescape(String input) {
        StringBuilder stringBuilder = new StringBuilder(input.length());
        boolean prevIsBackSlash = false;
        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);
            if (!prevIsBackSlash) {
                if (ch == '\\') {
                    prevIsBackSlash = true;
                } else {
                    stringBuilder.append(ch);
                }
            } else {
                switch (ch) {
                    case '"':
                        stringBuilder.append('"');
                        break;
                    case '\'':
                        stringBuilder.append('\'');
                        break;
                    case 'n':
                        stringBuilder.append('\n');
                        break;
                    case '\\':
                        stringBuilder.append('\\');
                        break;
                    default:
                        stringBuilder.append(ch);
                        break;
                }
                prevIsBackSlash = false;
            }
        }
        // Without this step, a value ending in a single unpaired backslash would lose it.
        if (prevIsBackSlash) {
            stringBuilder.append('\\');
        }
        return stringBuilder.toString();
    }
}
