/*
 * Builds the show rules for the mute-notification plate from its settings section. They are a
 * CounterRule on impression events, given 0 and maxImpressions and a DatePeriod of periodInDays,
 * plus a PlateExecutedRule for the same plate id. Both storages come from the shared provider
 * under that id: the persistent one backs the period, the in-memory one the counter.
 */
package ru.pelraro.config.dto

import ru.pelraro.config.ConfigurationStorages
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.PlateRulesConfig
import ru.pelraro.mailbox.content.plates.CounterRule
import ru.pelraro.mailbox.content.plates.Period
import ru.pelraro.mailbox.content.plates.PlateExecutedRule
import ru.pelraro.mailbox.content.plates.ShowRule
import ru.pelraro.presentation.EventsAcceptor
import ru.pelraro.utils.TimeUtils.TimeProvider

class PlateRulesMapper(
        private val storageProvider: ConfigurationStorages,
        private val time: TimeProvider
) {

    fun buildRules(from: PlateRulesConfig): List<ShowRule> {
        val result = ArrayList<ShowRule>()
        val persistentStorage = storageProvider.getPersistentStorage("mute_notification_plate_id", "")
        val inMemoryStorage = storageProvider.getInMemoryStorage("mute_notification_plate_id", "")
        val period = Period.DatePeriod(persistentStorage, 0, from.periodInDays, time)
        result += CounterRule(0, from.maxImpressions, EventsAcceptor.Event.IMPRESSION, period, time, inMemoryStorage)
        result += PlateExecutedRule("mute_notification_plate_id")
        return result
    }

}
