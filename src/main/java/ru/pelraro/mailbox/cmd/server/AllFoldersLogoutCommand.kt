/*
 * Chains two commands: at construction it queues a database query for folders with a password
 * under the profile login, then, when that query finishes, either queues a logout for the returned
 * folders or sets an OK status at once.
 */
package ru.pelraro.mailbox.cmd.server

import android.content.Context
import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory
import ru.pelraro.mailbox.cmd.database.AllFoldersWithPasswordCommand
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailBoxFolder
import ru.pelraro.mailbox.content.MailboxContext

class AllFoldersLogoutCommand(context: Context, mailboxContext: MailboxContext) :
    CommandRequestFactory(context, mailboxContext, FoldersLogoutCommand::class.java) {

    init {
        addCommand(AllFoldersWithPasswordCommand(context, mailboxContext.profile.login))
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R : Any?> onExecuteCommand(command: Command<*, R>, executor: CommandExecutors): R {
        // The superclass runs the command first, and its result is returned unchanged whichever
        // branch follows.
        val result = super.onExecuteCommand(command, executor)
        if (command is AllFoldersWithPasswordCommand) {
            // The cast expects a CommonResponse of MailBoxFolder; any other result type throws
            // ClassCastException here.
            val folders = (result as AsyncDbHandler.CommonResponse<MailBoxFolder, Int>).list
            // Log out of the password-protected folders, or finish at once when there are none
            if (folders != null && !folders.isEmpty()) {
                val params = FoldersLogoutCommand.Params(mailboxContext, folders)
                addCommand(FoldersLogoutCommand(context, params))
            } else {
                setResult(CommandStatus.OK<Any>())
            }
        }
        return result
    }
}
