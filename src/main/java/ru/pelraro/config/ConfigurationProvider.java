/*
 * Supplies the sources the repository reads configuration from: a default one, one selected by
 * segment list and behavior info, and a remote one that also offers reading and saving commands.
 */
package ru.pelraro.config;

import java.util.List;

import ru.pelraro.config.behavior.BehaviorSource;
import ru.pelraro.config.behavior.ConfigurationBehaviorSource;

public interface ConfigurationProvider {

    BehaviorSource getDefaultConfiguration();

    BehaviorSource getConfiguration(List<String> segments, String behaviorInfo);

    ConfigurationBehaviorSource getRemoteConfiguration();

}
