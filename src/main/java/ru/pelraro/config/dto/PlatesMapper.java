package ru.pelraro.config.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.pelraro.config.ConfigurationStorages;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PlateRulesConfig;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PromoSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PromoSettings.PlateSettings;
import ru.pelraro.mailbox.content.BasePlate;
import ru.pelraro.mailbox.content.CustomPlate;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.PredefinedLegacyPlate;
import ru.pelraro.mailbox.content.plates.CounterRule;
import ru.pelraro.mailbox.content.plates.Period;
import ru.pelraro.mailbox.content.plates.PlateExecutedRule;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.presentation.Plate;
import ru.pelraro.utils.TimeUtils;

public class PlatesMapper {

    private final ConfigurationStorages storages;

    public PlatesMapper(ConfigurationStorages storages) {
        this.storages = storages;
    }

    /**
     * Plates of an unknown type are dropped; a plate without its own id takes its type's
     * preference key, the key its rule storages are kept under.
     */
    public Collection<Plate> mapPlates(PromoSettings input) {
        List<Plate> result = new ArrayList<>();
        for (PlateSettings settings : input.getPlates()) {
            PlateType type = PlateType.create(settings.getType());
            if (type == PlateType.UNKNOWN) {
                continue;
            }
            BasePlate plate = type == PlateType.CUSTOM ? new CustomPlate() : new PredefinedLegacyPlate();
            plate.setTypeId(type);
            plate.setId(settings.getId().isEmpty() ? type.getPrefKey() : settings.getId());
            PlateRulesConfig rules = settings.getRules();
            if (rules.isEnabled()) {
                plate.addShowRules(mapRules(plate.getId(), rules));
            }
            result.add(plate);
        }
        return result;
    }

    /**
     * Configured rules: at most max impressions within the period, counted under the plate's own
     * key, and never again once the plate was acted upon. The presenter adds its defaults only for
     * kinds of rules a plate does not have yet.
     */
    private List<ShowRule> mapRules(String plateId, PlateRulesConfig rules) {
        TimeUtils.TimeProvider time = new TimeUtils.TimeProvider();
        String group = EventsAcceptor.Event.IMPRESSION.name();
        Period period = new Period.DatePeriod(storages.getPersistentStorage(plateId, group), 0, rules.getPeriodInDays(), time);
        return Arrays.asList(
                new CounterRule(0, rules.getMaxImpressions(), EventsAcceptor.Event.IMPRESSION, period, time,
                        storages.getInMemoryStorage(plateId, group)),
                new PlateExecutedRule(plateId));
    }
}
