/*
 * Implements BehaviorSource by building a new ConfigLoadCommand from the stored context, segments
 * and behavior name on each call.
 */
package ru.pelraro.config.behavior

import android.content.Context
import ru.pelraro.config.ConfigLoadCommand
import ru.pelraro.mailbox.cmd.CommandGroup

class BehaviorCommandFactory(
    private val context: Context,
    private val segments: List<String>,
    private val behaviorName: String
) : BehaviorSource {
    override fun createCommand(): CommandGroup {
        return ConfigLoadCommand(context, segments, behaviorName)
    }
}
