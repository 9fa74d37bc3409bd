/*
 * Turns app-wall section settings into Configuration.AppWallSection values in input order, and
 * falls back to one section built from string resources when the input yields none.
 */
package ru.pelraro.config.dto;

import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.AppWallSectionSettings;
import ru.pelraro.mailbox.content.Configuration;

public class AppWallSectionMapper {
    private final ConfigurationStorages settings;
    public AppWallSectionMapper(ConfigurationStorages settings) {
        this.settings = settings;
    }

    public List<Configuration.AppWallSection> mapAppWallSections(List<AppWallSectionSettings> input) {
        List<Configuration.AppWallSection> appWallSections = new ArrayList<>();
        for (AppWallSectionSettings appWallSection : input) {
            // getSlot() is unboxed with intValue(), so a null slot throws NullPointerException.
            appWallSections.add(new Configuration.AppWallSection(appWallSection.getName(), appWallSection.getTitle(), appWallSection.getSlot().intValue()));
        }
        // The fallback runs only for an empty input list and adds a section only if the
        // default-slot string is non-empty; that section takes its name from the
        // adman_wall_section string and has a null title, and Integer.parseInt throws
        // NumberFormatException for a non-numeric slot.
        if (appWallSections.isEmpty()) {
            String slot = settings.getStringsStorage().getString(R.string.adman_default_slot);
            if (!TextUtils.isEmpty(slot)) {
                appWallSections.add(new Configuration.AppWallSection(settings.getStringsStorage().getString(R.string.adman_wall_section), null, Integer.parseInt(slot)));
            }
        }
        return appWallSections;
    }
}
