/*
 * Holds a serializable comparator that orders configuration pairs by the priority of their type,
 * lowest first.
 */
package ru.pelraro.config;

import android.util.Pair;

import java.io.Serializable;
import java.util.Comparator;

import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;

public class ConfigurationMerger {

    public static class ConfigurationComparator implements Serializable, Comparator<Pair<ConfigurationType, NamedSettings>> {

        private static final long serialVersionUID = 523355964174429889L;

        @Override
        public int compare(Pair<ConfigurationType, NamedSettings> lhs, Pair<ConfigurationType, NamedSettings> rhs) {
            // Returns -1, 0 or 1 by comparing the priorities instead of subtracting them, so large
            // values cannot overflow. For example, priorities 3 and 7 give -1, which puts 3 first.
            return lhs.first.getPriority() == rhs.first.getPriority()
                    ? 0
                    : lhs.first.getPriority() < rhs.first.getPriority()
                    ? -1
                    : 1;
        }
    }

}
