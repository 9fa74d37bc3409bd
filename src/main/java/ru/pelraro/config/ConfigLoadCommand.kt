/*
 * Loads configuration as a command group. A fetch step first builds request parameters, and the
 * group then appends an Omicron request, an Rb request and a disk read of the saved settings file.
 * onExecuteCommand inspects each child's result as it completes and records each successful one in
 * a single ConfigurationEntries under its ConfigurationType. It sets that same registry as the
 * group result each time, so the result grows as entries arrive.
 */
package ru.pelraro.config

import android.content.Context
import ru.pelraro.AttachStorageManager
import ru.pelraro.config.dto.ConfigurationType
import ru.pelraro.config.dto.NamedSettings
import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandExecutor
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.cmd.CommandGroup
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper
import ru.pelraro.mailbox.cmd.server.OmicronConfigRequest
import ru.pelraro.mailbox.cmd.server.OmicronParams
import ru.pelraro.mailbox.cmd.server.RbConfigRequest
import ru.pelraro.mailbox.cmd.server.RbParams

class ConfigLoadCommand(private val context: Context,
                        segments: List<String>, behaviorName: String) : CommandGroup() {

    /**
     * One registry is shared by all children and is the object passed to setResult.
     */
    private val registry: ConfigurationEntries

    init {
        registry = ConfigurationEntries()
        addCommand(FetchConfigCommand(context, FetchConfigCommand.Params(segments, behaviorName)))
    }

    override fun <R> onExecuteCommand(cmd: Command<*, R>, executors: CommandExecutors): R {
        val result = super.onExecuteCommand(cmd, executors)
        // The three follow-up commands are added only after the fetch step returns its parameter
        // pair, because their parameters come from it.
        if (cmd is FetchConfigCommand && result is FetchConfigCommand.ResultParamsData) {
            addCommand(OmicronConfigRequest(context, result.omicronParams))
            addCommand(RbConfigRequest(context, result.rbParams))
            addCommand(createSettingsCommand())
        } else if (cmd is OmicronConfigRequest && CommandStatusHelper.statusOK(result)) {
            val response = result as CommandStatus.OK<*>
            registry.addEntry(ConfigurationType.OMICRON, response.data as NamedSettings)
            setResult(registry)
        } else if (cmd is RbConfigRequest && CommandStatusHelper.statusOK(result)) {
            val response = result as CommandStatus.OK<*>
            registry.addEntry(ConfigurationType.RB, response.data as NamedSettings)
            setResult(registry)
        } else if (cmd is ReadConfigurationFromDiskCommand) {
            // A null read result is skipped and leaves the registry and the group result
            // untouched.
            if (cmd.result != null) {
                registry.addEntry(ConfigurationType.SETTINGS, cmd.result as NamedSettings?)
                setResult(registry)
            }
        }
        return result
    }

    /**
     * The settings file name comes from ConfigurationType.SETTINGS, and AttachStorageManager
     * resolves it to a full path.
     */
    private fun createSettingsCommand(): Command<*, *> {
        val fileName: String = ConfigurationType.SETTINGS.getFileName()
        val path: String = AttachStorageManager.from(context).getFilePath(fileName)
        return ReadConfigurationFromDiskCommand(context, path)
    }

    class FetchConfigCommand(private val context: Context,
                             params: Params) : Command<FetchConfigCommand.Params, Any>(params) {
        override fun onExecute(executors: CommandExecutors): Any {
            return executeFetch(executors)
        }

        /**
         * The fetch step runs on the single executor named "IPC".
         */
        override fun selectCodeExecutor(executors: CommandExecutors): CommandExecutor {
            return executors.getSingleCommandExecutor("IPC")
        }

        /**
         * Builds Omicron parameters from the segments and behavior name given to the group, and Rb
         * parameters from a fixed slot; no request is sent here.
         */
        protected fun executeFetch(executors: CommandExecutors): ResultParamsData {
            val params: Params = getParams()
            val omicronParams: OmicronParams = OmicronParams.Default.from(context,
                    params.segments, params.behaviorName)
            // threads slot
            val rbParams: RbParams = RbParams.Default.fromSlot(context, "10457")
            return ResultParamsData(omicronParams, rbParams)
        }

        data class Params(val segments: List<String>, val behaviorName: String)

        data class ResultParamsData(val omicronParams: OmicronParams, val rbParams: RbParams)
    }
}
