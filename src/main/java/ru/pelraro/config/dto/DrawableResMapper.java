/*
 * Flattens drawable resource groups into one list of DrawableResEntry values, one per key-value
 * item, each tagged with its group's id. Output keeps group order and then item order; a group
 * with no items adds nothing, and duplicate keys are all kept.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ResourceSettings.DrawableResSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.ResourceSettings.DrawableResSettings.DrawableResSettingsItem;
import ru.pelraro.mailbox.content.DrawableResEntry;

public class DrawableResMapper {

    public Collection<DrawableResEntry> mapDrawableResources(List<DrawableResSettings> input) {
        ArrayList<DrawableResEntry> result = new ArrayList<>();
        for (DrawableResSettings drawableResSettings : input) {
            String id = drawableResSettings.getId();
            for (DrawableResSettingsItem drawableResSettingsItem : drawableResSettings.getItems()) {
                DrawableResEntry entry = new DrawableResEntry(drawableResSettingsItem.getKey(), drawableResSettingsItem.getValue(), id);
                result.add(entry);
            }
        }
        return result;
    }
}
