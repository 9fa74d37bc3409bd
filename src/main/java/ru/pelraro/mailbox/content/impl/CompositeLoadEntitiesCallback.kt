/*
 * Turns a finished load command into a HeaderEventListener callback, then notifies the
 * sync-complete listener. A status is first extracted: CANCELLED for a cancelled command, the
 * SyncMailItemsCommand's result inside a SimultaneousCommandGroup, or otherwise the command's own
 * result. An OK status other than NOT_MODIFIED is reported as success. A missing folder is
 * reported only to the DataManager. Any other status is mapped to a HeaderEventError.
 */
package ru.pelraro.mailbox.content.impl

import ru.pelraro.mailbox.cmd.BaseMailCommand as CheckNewBase
import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandCompleteListener
import ru.pelraro.mailbox.cmd.SimultaneousCommandGroup
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.cmd.server.CommandWrapper
import ru.pelraro.mailbox.cmd.server.MailCommandStatus
import ru.pelraro.mailbox.content.DataManager
import ru.pelraro.mailbox.content.HeaderEventError

internal class CompositeLoadEntitiesCallback(
        private val mDataManager: DataManager,
        private val mResultListener: DataManager.Callback<DataManager.HeaderEventListener>?,
        private val mSyncCompleteListener: DataManager.OnCompleteListener
) : CommandCompleteListener {

    override fun onCommandComplete(command: Command<*, *>) {
        if (mResultListener != null) {
            handleResultListener(mResultListener, command)
        }
        // Runs after the result handling and also when there is no result listener.
        mSyncCompleteListener.onCompleted()
    }

    private fun handleResultListener(
            callback: DataManager.Callback<DataManager.HeaderEventListener>,
            command: Command<*, *>
    ) {
        var status: CommandStatus<*>? = extractResultFromCommand(command)
        // NOT_MODIFIED is excluded here, so it falls through to the error branch and is reported
        // as HeaderEventError.NOT_MODIFIED.
        if (status is CommandStatus.OK<*> && status !is CommandStatus.NOT_MODIFIED<*>) {
            val okStatus: CommandStatus.OK<*> = status
            // OK data is expected to be a ResultCheckNewHolder; any other type makes this cast
            // throw ClassCastException.
            val result = okStatus.data as CheckNewBase.ResultCheckNewHolder<*, *>
            callback.handle(object : DataManager.Call<DataManager.HeaderEventListener> {
                override fun call(listener: DataManager.HeaderEventListener) {
                    listener.onSuccess(result.getResult())
                }
            })
        } else if (status is MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
            // Only the DataManager learns that the folder is missing; the result callback is not
            // invoked in this case.
            mDataManager.folderNotExists()
        } else {
            val headerEventError = getEntityManagerError(status)
            callback.handle(object : DataManager.Call<DataManager.HeaderEventListener> {
                override fun call(listener: DataManager.HeaderEventListener) {
                    // Connectivity is checked when the listener is called, not when the command
                    // completed.
                    listener.onError(headerEventError, mDataManager.hasInternetConnection())
                }
            })
        }
    }

    private fun extractResultFromCommand(command: Command<*, *>): CommandStatus<*>? {
        // Cancellation takes precedence over any result the command may hold.
        if (command.isCancelled) return CommandStatus.CANCELLED<Any?>()
        if (command is SimultaneousCommandGroup) {
            // The first SyncMailItemsCommand found, after unwrapping a CommandWrapper, supplies
            // the status. A group without one yields null, which maps to HeaderEventError.NULL.
            for ((key, value) in command.results.entries) {
                var key = key as Command<*, *>
                if (key is CommandWrapper<*, *>) {
                    key = key.wrappedCommand as Command<*, *>
                }
                if (key is SyncMailItemsCommand<*, *, *>) return value as CommandStatus<*>?
            }
        } else {
            return command.result as CommandStatus<*>
        }
        return null
    }

    /**
     * Branches are tested top to bottom, with the generic CommandStatus.ERROR last; any status
     * that matches no branch becomes UNDEFINED.
     */
    private fun getEntityManagerError(status: CommandStatus<*>?): HeaderEventError = when {
        status == null -> HeaderEventError.NULL
        status is CommandStatus.CANCELLED -> HeaderEventError.CANCELED
        status is CommandStatus.NOT_MODIFIED -> HeaderEventError.NOT_MODIFIED
        status is CommandStatus.NOT_EXECUTED -> HeaderEventError.NO_EXECUTED
        status is CommandStatus.FOLDER_ACCESS_DENIED -> HeaderEventError.FOLDER_ACCESS_DENIED
        status is MailCommandStatus.IMAP_ACTIVATION_NOT_READY -> HeaderEventError.IMAP_ACTIVATION_NOT_READY
        status is CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED -> HeaderEventError.ERROR_RETRY_LIMIT_EXCEEDED
        status is CommandStatus.ERROR -> HeaderEventError.ERROR
        else -> HeaderEventError.UNDEFINED
    }
}
