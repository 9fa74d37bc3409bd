/*
 * Moves every thread from several source folders into one destination folder as a command group.
 * Construction queues a lookup of each folder's thread ids. When the lookup finishes, one
 * MoveThreadsDbCmd is queued per source folder, and each move response is fed to a shared
 * FolderHelper. After the last move, the group's result becomes the tables that helper collected.
 * A failed lookup instead clears the queue and makes its error the result.
 */
package ru.pelraro.mailbox.cmd.database.folders.move

import android.content.Context

import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.cmd.CommandGroup
import ru.pelraro.mailbox.cmd.database.MoveThreadsDbCmd
import ru.pelraro.mailbox.cmd.database.folders.FolderHelper
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailboxContext

class MoveFoldersThreadsCommand(private val context: Context, private val mailboxContext: MailboxContext, folderInfos: List<FolderInfo>, private val destinationFolderId: Long) : CommandGroup() {

    /**
     * Accumulates move responses across commands so the tables can be gathered once at the end.
     */
    private val folderHelper = FolderHelper(context)
    override fun <R> onExecuteCommand(command: Command<*, R>, executors: CommandExecutors?): R {
        val result = super.onExecuteCommand(command, executors)
        if (command is GetFoldersThreadsDbCmd) {
            val response = result as AsyncDbHandler.CommonResponse<*, *>
            if (response.isFailed) {
                // Dropping the queue means no moves run after a failed lookup.
                removeAllCommands()
                val errorResponse = AsyncDbHandler.CommonResponse<Any, Any>(response.error)
                setResult(errorResponse)
                return errorResponse as R
            }
            // A null or non-map obj queues no moves, so the tables result is never set.
            val mapThreadIds = response.obj as? Map<Long, List<String>>
            mapThreadIds?.forEach { (sourceFolderId, threadIds) ->
                addCommand(MoveThreadsDbCmd(context, MoveThreadsDbCmd.MoveThreadsParams(mailboxContext.profile.login, threadIds, sourceFolderId, destinationFolderId, false)))
            }
        } else if (command is MoveThreadsDbCmd) {
            val response = result as AsyncDbHandler.CommonResponse<*, *>
            folderHelper.handleResponse(response)
            // hasMoreCommands turns false only after the final queued move, so tables are
            // collected once.
            if (!hasMoreCommands()) {
                val tablesResponse = AsyncDbHandler.CommonResponse<Nothing, Nothing>(folderHelper.collectTables())
                setResult(tablesResponse)
                return tablesResponse as R
            }
        }
        return result
    }

    init {
        // The result stays NOT_EXECUTED until a lookup error or the last move replaces it.
        setResult(CommandStatus.NOT_EXECUTED<Any>())
        addCommand(GetFoldersThreadsDbCmd(context, folderInfos, mailboxContext))
    }

}
