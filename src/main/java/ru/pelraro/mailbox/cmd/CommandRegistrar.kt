/*
 * Registers one context-bound command, GetAppsFlyerParamsCommand, into the given command group.
 */
package ru.pelraro.mailbox.cmd

import android.content.Context

class CommandRegistrar {
    fun addContextCommand(cmdGroup: CommandGroup, context: Context) {
        cmdGroup.addCommand(GetAppsFlyerParamsCommand(context))
    }
}
