/*
 * Supplies configuration sources by delegating each ConfigurationProvider method to a create
 * method. Each create method builds a new object from the stored context on every call: the
 * default source, a command factory for the given segments and behavior, or the remote source
 * implementation.
 */
package ru.pelraro.config

import android.content.Context
import ru.pelraro.config.behavior.BehaviorCommandFactory
import ru.pelraro.config.behavior.ConfigurationBehaviorSourceImpl
import ru.pelraro.config.behavior.ConfigBehaviorSource
import ru.pelraro.config.behavior.ConfigurationBehaviorSource
import ru.pelraro.config.behavior.BehaviorSource

class ConfigFactory(private val context: Context) : ConfigurationProvider {

    override fun getDefaultConfiguration(): BehaviorSource {
        return createLoader()
    }

    override fun getConfiguration(segments: List<String>, behaviorName: String): BehaviorSource {
        return createSegmentConfig(segments, behaviorName)
    }

    override fun getRemoteConfiguration(): ConfigurationBehaviorSource {
        return createDescriptor()
    }

    fun createLoader(): ConfigBehaviorSource {
        return ConfigBehaviorSource(context)
    }

    fun createDescriptor(): ConfigurationBehaviorSourceImpl {
        return ConfigurationBehaviorSourceImpl(context)
    }

    /**
     * Segments and behaviorName are passed unchanged to the factory, and nothing is cached between
     * calls.
     */
    fun createSegmentConfig(segments: List<String>, behaviorName: String): BehaviorCommandFactory {
        return BehaviorCommandFactory(context, segments, behaviorName)
    }
}
