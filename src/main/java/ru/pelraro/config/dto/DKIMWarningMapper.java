/*
 * Maps a warning name to its DKIMWarning constant by upper-casing it; unknown names throw
 * IllegalArgumentException.
 */
package ru.pelraro.config.dto;

import java.util.Locale;

import ru.pelraro.mailbox.content.Configuration;

public class DKIMWarningMapper {
    public Configuration.DKIMWarning parseWarning(String input) {
        return Configuration.DKIMWarning.valueOf(
                input.toUpperCase(Locale.ENGLISH));
    }
}
