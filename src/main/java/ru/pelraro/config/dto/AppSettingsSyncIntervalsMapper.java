/*
 * Adapts a sync-intervals settings section to Configuration.AppSettingsSyncIntervals through an
 * anonymous class whose four getters read the settings object on each call.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.SyncIntervalsSettings;
import ru.pelraro.mailbox.content.Configuration;

public class AppSettingsSyncIntervalsMapper {
    public Configuration.AppSettingsSyncIntervals mapSyncIntervals(final SyncIntervalsSettings settings) {
        // Nothing is copied here: the returned object keeps the settings reference, so later
        // changes to that object show through its getters.
        return new Configuration.AppSettingsSyncIntervals() {
            @Override
            public int getMetaThreadInterval() {
                return settings.getMetaThreadInterval();
            }

            @Override
            public int getHelpersInterval() {
                return settings.getHelpersInterval();
            }

            @Override
            public int getMailCheckInterval() {
                return settings.getMailCheckInterval();
            }

            @Override
            public int getFiltersInterval() {
                return settings.getFiltersInterval();
            }
        };
    }
}
