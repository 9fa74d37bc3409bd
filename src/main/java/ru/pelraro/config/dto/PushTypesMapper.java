package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.PushType2;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PushTypeSettings;

public class PushTypesMapper {
    public List<PushType2> mapPushTypes(List<PushTypeSettings> input) {
        List<PushType2> result = new ArrayList<>();
        for (PushTypeSettings settings : input) {
            result.add(new PushType2(settings.getName(), settings.getActions()));
        }
        return result;
    }
}
