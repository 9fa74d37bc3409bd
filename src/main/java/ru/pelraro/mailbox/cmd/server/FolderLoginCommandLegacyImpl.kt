/*
 * Sends a folder password to the legacy folderlogin endpoint to open a protected folder. Params
 * supplies the folder name and password through getters named in its annotations, plus three fixed
 * flags. On error the custom delegate shows a password error through folderLogin and returns an
 * error status. On success parseResponse wraps the same folderLogin in a Result without reading
 * the response body.
 */
package ru.pelraro.mailbox.cmd.server

import android.content.Context
import com.my.mail.R
import ru.pelraro.mailbox.FolderLoginParams
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@ApiPath(value = ["cgi-bin", "folderlogin"])
@Authorization(name = "LEGACY_MPOP", type = MailAuthorization.MailAuthorizationType::class)
@LogConfig(logLevel = Level.D, logTag = "FolderLoginCommandLegacyImpl")
class FolderLoginCommandLegacyImpl(context: Context, params: FolderLoginCommand.Params) : LegacyServerCommand<FolderLoginCommand.Params, FolderLoginCommand.Result>(context, params) {

    /**
     * Builds a new handler on each call.
     */
    override fun getCustomDelegate(): ResponseDelegate {
        return createCustomDelegate()
    }

    override fun onPostExecuteRequest(resp: NetworkResponse): FolderLoginCommand.Result {
        return parseResponse(resp)
    }

    protected fun createCustomDelegate(): ResponseHandler {
        return object : ResponseHandler() {
            /**
             * Every error response is treated as a wrong password, and the message is shown before
             * the ERROR status is returned.
             */
            override fun onError(resp: NetworkResponse): CommandStatus<*> {
                params.folderLogin.showError(context.getString(R.string.mailbox_folder_password_error))
                return CommandStatus.ERROR<Any>()
            }
        }
    }

    protected fun parseResponse(resp: NetworkResponse): FolderLoginCommand.Result {
        return FolderLoginCommand.Result(params.folderLogin)
    }

    class Params(mailboxContext: MailboxContext, @field:Param(paramName = "folder", httpMethod = HttpMethod.GET, useGetter = true, getter = "getFolder") override val folderLogin: FolderLoginParams) : FolderLoginCommand.Params(mailboxContext) {

        /**
         * Computed once when Params is built; the annotation on folderLogin names getFolder, this
         * property's getter, as the source of the folder value.
         */
        val folder = "${folderLogin.folderName()}"

        @Param(paramName = "password", httpMethod = HttpMethod.GET, useGetter = true, getter = "getPasswordEncoded")
        private var password: String? = null

        companion object {
            @Param(paramName = "ajax_call", httpMethod = HttpMethod.GET)
            private val AJAX_CALL = "1"

            @Param(paramName = "noredir", httpMethod = HttpMethod.GET)
            private val NO_REDIR = "1"

            @Param(paramName = "ajax", httpMethod = HttpMethod.GET)
            private val AJAX = "1"
        }
    }

    companion object {
        private val log = Log.getLog(FolderLoginCommandLegacyImpl::class.java)
    }
}
