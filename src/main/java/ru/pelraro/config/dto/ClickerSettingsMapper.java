/*
 * Copies the enabled flag, URL and delay of a clicker settings section into a new
 * Configuration.ClickerSettings value.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ClickerSettingsData;
import ru.pelraro.mailbox.content.Configuration;

public class ClickerSettingsMapper {
    public Configuration.ClickerSettings mapClickerSettings(ClickerSettingsData settings) {
        return new Configuration.ClickerSettings(settings.isEnabled(), settings.getUrl(), settings.getDelay());
    }
}
