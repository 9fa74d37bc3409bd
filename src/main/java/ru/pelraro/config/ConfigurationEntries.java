/*
 * Ordered, mutable list of configuration type and settings pairs that allows duplicate types.
 * getEntries returns the live list, so sorting it or adding to it changes this object.
 */
package ru.pelraro.config;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.config.dto.NamedSettings;

public class ConfigurationEntries {
    List<Pair<ConfigurationType, NamedSettings>> entries = new ArrayList<>();

    public List<Pair<ConfigurationType, NamedSettings>> getEntries() {
        return entries;
    }

    public void addEntry(ConfigurationType key, NamedSettings value) {
        entries.add(new Pair<>(key, value));
    }
}
