/*
 * Logs out of all protected folders through the legacy folderlogin endpoint, the same path
 * FolderLoginCommandLegacyImpl uses to log in. Only the request values differ: instead of a folder
 * and password, Params carries ajax and logout_all_folders, both 1. The response body is ignored,
 * and buildResult returns an empty NoOpCommand.
 */
package ru.pelraro.mailbox.cmd.server

import android.content.Context
import ru.pelraro.mailbox.cmd.NoOpCommand
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.LogConfig

@ApiPath(value = ["cgi-bin", "folderlogin"])
@Authorization(name = "LEGACY_MPOP", type = MailAuthorization.MailAuthorizationType::class)
@LogConfig(logLevel = Level.D, logTag = "FolderLogoutCommand")
class FoldersLogoutLegacyCommand(context: Context, params: FoldersLogoutLegacyCommand.Params) : LegacyServerCommand<FoldersLogoutLegacyCommand.Params, NoOpCommand>(context, params) {

    override fun onPostExecuteRequest(resp: NetworkResponse): NoOpCommand {
        return buildResult(resp)
    }

    @Throws(PostExecuteException::class)
    protected fun buildResult(resp: NetworkResponse): NoOpCommand {
        return NoOpCommand()
    }

    class Params(mailboxContext: MailboxContext) : ru.pelraro.mailbox.cmd.server.ServerCommandParams(mailboxContext) {

        companion object {
            @Param(paramName = "ajax", httpMethod = HttpMethod.GET)
            private val AJAX = "1"

            @Param(paramName = "logout_all_folders", httpMethod = HttpMethod.GET)
            private val LOGOUT_ALL = "1"
        }
    }
}
