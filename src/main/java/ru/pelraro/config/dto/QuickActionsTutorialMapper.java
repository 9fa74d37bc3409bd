/*
 * Maps quick-actions tutorial settings to a private immutable value class implementing
 * Configuration.QuickActionsTutorial, copying the enabled flag and start counter and resolving the
 * design name to a DesignName constant. Unknown names fall back to a fixed default design, and the
 * value class compares by all three fields.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.QuickActionsTutorialSettings;
import ru.pelraro.mailbox.content.Configuration;

public class QuickActionsTutorialMapper {

    public Configuration.QuickActionsTutorial mapQuickActionsTutorial(QuickActionsTutorialSettings settings) {
        Configuration.QuickActionsTutorial.DesignName designName;
        // The name is upper-cased in the English locale before valueOf, so lower-case settings
        // still match; a name with no matching constant lands in the catch and gets
        // SMALL_SWIPE_WITH_BACKGROUND. A null name throws NullPointerException, which is not
        // caught.
        try {
            designName = Configuration.QuickActionsTutorial.DesignName.valueOf(settings.getDesignName().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ignored) {
            designName = Configuration.QuickActionsTutorial.DesignName.SMALL_SWIPE_WITH_BACKGROUND;
        }
        return new QuickActionsTutorialImpl(settings.isEnabled(), settings.getStartCounter(), designName);
    }

    private static class QuickActionsTutorialImpl implements Configuration.QuickActionsTutorial {
        private final boolean mIsEnabled;
        private final int mStartCounter;
        private final DesignName mName;

        QuickActionsTutorialImpl(boolean isEnabled, int startCounter, @NonNull DesignName name) {
            mIsEnabled = isEnabled;
            mStartCounter = startCounter;
            mName = name;
        }

        @Override
        public boolean isEnabled() {
            return mIsEnabled;
        }

        @Override
        public int getStartCounter() {
            return mStartCounter;
        }

        @NonNull
        @Override
        public DesignName getDesignName() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            QuickActionsTutorialImpl that = (QuickActionsTutorialImpl) o;

            if (mIsEnabled != that.mIsEnabled) {
                return false;
            }
            if (mStartCounter != that.mStartCounter) {
                return false;
            }
            // Enum constants are singletons, so identity comparison is enough for the design name.
            return mName == that.mName;
        }

        @Override
        public int hashCode() {
            // Combines the fields with the multiply-by-31 scheme, matching equals; for example,
            // enabled with counter 2 gives 31 * 1 + 2 = 33 before the name's hash is folded in.
            int result = mIsEnabled ? 1 : 0;
            result = 31 * result + mStartCounter;
            result = 31 * result + mName.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "QuickActionsTutorialImpl{" +
                    "mIsEnabled=" + mIsEnabled +
                    ", mStartCounter=" + mStartCounter +
                    ", mName=" + mName +
                    '}';
        }
    }
}
