/*
 * Builds a ThreadStatusResolver from meta thread settings: three patterns that force a thread
 * status, plus the default policy for threads that match none.
 */
package ru.pelraro.config.dto;

import java.util.Locale;

import ru.pelraro.config.ThreadStatusResolver;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MetaThreadSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MetaThreadSettings.MetaThreadStatusSettings;
import ru.pelraro.mailbox.content.Configuration;

public class MetaThreadStatusLookupMapper {
    /**
     * An unknown default policy falls back to the UI flag.
     */
    public ThreadStatusResolver mapMetaThreadStatus(MetaThreadSettings settings) {
        MetaThreadStatusSettings status = settings.getStatus();
        // A missing pattern compiles as empty and matches only the empty string. A malformed one
        // throws PatternSyntaxException out of this method.
        SinglePatternMapper patterns = new SinglePatternMapper();
        Configuration.MetaThreadStatus defaultStatus;
        try {
            // Matching is case-insensitive.
            defaultStatus = Configuration.MetaThreadStatus.valueOf(status.getDefaultPolicy().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            defaultStatus = Configuration.MetaThreadStatus.USE_UI_FLAG;
        }
        // The order is force-enabled, force-disabled, then use-UI-flag, followed by the default.
        return new ThreadStatusResolver(patterns.compilePattern(status.getForceEnabled()),
                patterns.compilePattern(status.getForceDisabled()),
                patterns.compilePattern(status.getUseUiFlag()), defaultStatus);
    }
}
