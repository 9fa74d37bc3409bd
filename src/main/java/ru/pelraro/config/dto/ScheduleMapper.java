/*
 * Maps scheduled-send settings to ScheduledSendConfigImpl, a public value class with equals,
 * hashCode and toString over its enabled flag, default tab and delay.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections;
import ru.pelraro.mailbox.content.Configuration;

public class ScheduleMapper {
    public Configuration.Schedule mapSchedule(AppSettingsSections.ScheduleSettings settings) {
        // The delay is unboxed through intValue() and then widened to long; a null delay throws
        // NullPointerException.
        return new ScheduledSendConfigImpl(settings.isEnabled(), settings.getDefaultTab(), settings.getDelay().intValue());
    }

    public static class ScheduledSendConfigImpl implements Configuration.Schedule {
        private final boolean mIsEnabled;
        private final String mDefaultTab;
        private final long mDelay;

        public ScheduledSendConfigImpl(boolean isEnabled, String defaultTab, long delay) {
            mIsEnabled = isEnabled;
            mDefaultTab = defaultTab;
            mDelay = delay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ScheduledSendConfigImpl that = (ScheduledSendConfigImpl) o;

            if (mIsEnabled != that.mIsEnabled) {
                return false;
            }
            if (mDelay != that.mDelay) {
                return false;
            }
            // The tab is compared with equals on this object's field, so a null default tab throws
            // NullPointerException here and in hashCode.
            return mDefaultTab.equals(that.mDefaultTab);

        }

        @Override
        public String toString() {
            return "ScheduledSendConfig{" +
                    "mIsEnabled=" + mIsEnabled +
                    ", mDefaultTab='" + mDefaultTab + '\'' +
                    ", mDelay=" + mDelay +
                    '}';
        }

        @Override
        public int hashCode() {
            int result = (mIsEnabled ? 1 : 0);
            result = 31 * result + mDefaultTab.hashCode();
            // Folds the 64-bit delay into an int by XORing its high and low halves, as
            // Long.hashCode does; for example, a delay of 5 contributes 5.
            result = 31 * result + (int) (mDelay ^ (mDelay >>> 32));
            return result;
        }

        @Override
        public boolean isEnabled() {
            return mIsEnabled;
        }

        @Override
        public String getDefaultTab() {
            return mDefaultTab;
        }

        @Override
        public long getDelay() {
            return mDelay;
        }
    }
}
