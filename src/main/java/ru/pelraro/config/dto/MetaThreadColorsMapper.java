/*
 * Builds a lookup from numeric meta-thread id to background and text colours, parsing each map key
 * as a long and both colour strings with Color.parseColor.
 */
package ru.pelraro.config.dto;

import android.graphics.Color;
import android.support.v4.util.LongSparseArray;

import java.util.Map;
import java.util.Set;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MetaThreadSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.MetaThreadSettings.MetaThreadColorSettings;
import ru.pelraro.mailbox.content.Configuration;

public class MetaThreadColorsMapper {

    public LongSparseArray<Configuration.MetaThreadColors> mapMetaThreadColors(MetaThreadSettings settings) {
        LongSparseArray<Configuration.MetaThreadColors> result = new LongSparseArray<>();
        Set<Map.Entry<String, MetaThreadColorSettings>> colorsIterator = settings.getColors().entrySet();
        for (Map.Entry<String, MetaThreadColorSettings> entry : colorsIterator) {
            MetaThreadColorSettings value = entry.getValue();
            // A key that is not a decimal long throws NumberFormatException and an unreadable
            // colour throws IllegalArgumentException, so one bad entry fails the whole mapping.
            result.put(Long.parseLong(entry.getKey()), new Configuration.MetaThreadColors(
                    Color.parseColor(value.getBackgroundColor()),
                    Color.parseColor(value.getTextColor())));
        }
        return result;
    }
}
