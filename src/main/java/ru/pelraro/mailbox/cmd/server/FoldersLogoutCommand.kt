/*
 * Closes access to a set of folders through the api/v1/folders/close endpoint. Params turns the
 * given folders into one JSON id list, sent as ids by POST. The reply body is not read, and each
 * completed request yields an empty NoOpCommand.
 */
package ru.pelraro.mailbox.cmd.server

import android.content.Context
import org.json.JSONArray
import ru.pelraro.mailbox.cmd.NoOpCommand
import ru.pelraro.mailbox.content.MailBoxFolder
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.LogConfig

@ApiPath(value = ["api", "v1", "folders", "close"])
@Authorization(name = "TORNADO_MPOP", type = MailAuthorization.MailAuthorizationType::class)
@LogConfig(logLevel = Level.D, logTag = "FolderLogoutCommand")
class FoldersLogoutCommand(context: Context, params: FoldersLogoutCommand.Params) : ServerCommand<FoldersLogoutCommand.Params, NoOpCommand>(context, params) {

    override fun onPostExecuteRequest(resp: NetworkResponse): NoOpCommand {
        return buildResult(resp)
    }

    @Throws(PostExecuteException::class)
    protected fun buildResult(resp: NetworkResponse): NoOpCommand {
        return NoOpCommand()
    }

    class Params(mailboxContext: MailboxContext, folders: Iterable<MailBoxFolder>) : ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams(mailboxContext) {

        /**
         * Ids are written as JSON strings: folders 5 and 12 give ["5","12"], and an empty iterable
         * gives [].
         */
        @Param(paramName = "ids", httpMethod = HttpMethod.POST)
        val ids: String = JSONArray(folders.map { it.id.toString() }).toString()
    }
}
