/*
 * Fetches the folder list from the legacy checknew endpoint and turns the JSON reply into
 * MailBoxFolder objects. The constructor reads the profile login once. After the request runs,
 * onPostExecuteRequest hands the response to parseFolders, which reads the nested array, drops one
 * folder id, and stamps each remaining folder with the login and its position. FolderListValidator
 * then checks the list before it is returned read-only. Any JSON error or failed check ends in
 * PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server

import android.content.Context
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import ru.pelraro.mailbox.cmd.CommandCallback
import ru.pelraro.mailbox.content.MailBoxFolder
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@ApiPath(value = ["cgi-bin", "checknew"])
@LogConfig(logLevel = Level.I, logTag = "DirectoriesListLegacyRequest")
class DirectoriesListLegacyRequest : LegacyServerCommand<DirectoriesListLegacyRequest.Params, List<MailBoxFolder>> {

    /**
     * Read once in the constructor from the params' profile, so every parsed folder gets the same
     * account name.
     */
    private val login: String

    @JvmOverloads
    constructor(context: Context, params: Params, callback: CommandCallback<*>? = null) : super(context, params, callback) {
        login = this.params.mailboxContext.profile.login
    }

    override fun onPostExecuteRequest(resp: NetworkResponse): List<MailBoxFolder> {
        return parseFolders(resp)
    }

    @Throws(PostExecuteException::class)
    protected fun parseFolders(resp: NetworkResponse): List<MailBoxFolder> {
        try {
            // Each element of the inner array must itself be an array for MailBoxFolder to read;
            // non-JSON text, a root array shorter than nine entries or a non-array element raises
            // JSONException, caught below.
            val root = JSONArray(resp.text)
            // the folder list sits at index 8 of the response array
            val directoriesArray = root.getJSONArray(8)
            val allFolders = (0 until directoriesArray.length()).map { MailBoxFolder(directoriesArray.getJSONArray(it)) }.filter {
                // the folder with id 500003 is left out of the list
                it.id != 500003L
            }
            // Indices are set after filtering, so they run from 0 without gaps: for server folders
            // A, 500003, B, A gets 0 and B gets 1.
            allFolders.forEachIndexed { index, it ->
                it.accountName = login
                // The folder lists keep the server's order (as IMAP's folder load sets it).
                it.index = index
            }
            validateFolders(allFolders)
            return Collections.unmodifiableList(allFolders)
        } catch (e: JSONException) {
            log.e("wtf???", e)
            throw PostExecuteException()
        }
    }

    /**
     * One invalid folder rejects the whole list; a valid list passes through unchanged.
     */
    @Throws(PostExecuteException::class)
    private fun validateFolders(folders: Collection<MailBoxFolder>) {
        val validator = FolderListValidator(folders)
        if (!validator.isValid) {
            log.e(validator.errorMessage)
            throw PostExecuteException(validator.errorMessage)
        }
    }

    /**
     * Adds two fixed values, force and mobile, both 1, to the base server params.
     */
    class Params(mailboxContext: MailboxContext) : ru.pelraro.mailbox.cmd.server.ServerCommandParams(mailboxContext) {

        companion object {
            @Param(paramName = "force")
            private val FORCE = "1"

            @Param(paramName = "mobile")
            private val MOBILE = "1"
        }
    }

    companion object {
        private val log = Log.getLog(DirectoriesListLegacyRequest::class.java)
    }
}
