/*
 * Maps the allowed ads management setting string to a Configuration.AdsManagement constant.
 */
package ru.pelraro.config.dto;

import java.util.Locale;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections;
import ru.pelraro.mailbox.content.Configuration;

public class AdsManagementMapper {
    /**
     * Case-insensitive; an unknown value allows no ads management.
     */
    public Configuration.AdsManagement mapAdsManagement(AppSettingsSections settings) {
        try {
            // Locale.ENGLISH keeps upper-casing from changing letters under locales such as
            // Turkish, where "i" would not become "I".
            return Configuration.AdsManagement.valueOf(settings.getAllowedAdsManagement().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return Configuration.AdsManagement.NONE;
        }
    }
}
