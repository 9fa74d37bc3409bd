/*
 * Packs the settings' mail-config key, value and count into an IntTriple; a null count fails
 * unboxing.
 */
package ru.pelraro.config.dto;

import ru.pelraro.IntTriple;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections;

public class MailConfigMapper {
    public IntTriple mapBandwidthConstants(AppSettingsSections input) {
        return new IntTriple(input.getMailConfigKey(), input.getMailConfigValue(),
                input.getMailConfigCount().intValue());
    }
}
