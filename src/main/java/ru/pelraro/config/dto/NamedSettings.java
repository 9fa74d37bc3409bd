/*
 * Pairs an AppSettings object with a name string.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailapp.AppSettings;

public interface NamedSettings {
    AppSettings getSettings();

    String getName();
}
