/*
 * Turns each push type setting into a ConfiguredPushType, keeping the input order.
 */
package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.ConfiguredPushType;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PushTypeSettings;

public class PushTypesMapper {
    public List<ConfiguredPushType> mapPushTypes(List<PushTypeSettings> input) {
        List<ConfiguredPushType> result = new ArrayList<>();
        for (PushTypeSettings settings : input) {
            // The actions list is wrapped read-only by ConfiguredPushType.
            result.add(new ConfiguredPushType(settings.getName(), settings.getActions()));
        }
        return result;
    }
}
