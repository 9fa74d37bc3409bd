/*
 * For each requested folder, collects the ids of mail threads that sit in that folder and belong
 * to the current profile's account. The request runs one query per folder against the
 * thread-representation table. That query is filtered by a subquery of the account's thread ids.
 * The result is a map from folder id to thread-id list, wrapped in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd.database.folders.move

import android.content.Context

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.QueryBuilder

import ru.pelraro.mailbox.cmd.database.DatabaseCommand
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailMessage
import ru.pelraro.mailbox.content.MailThread
import ru.pelraro.mailbox.content.MailThreadRepresentation
import ru.pelraro.mailbox.content.MailboxContext

class GetFoldersThreadsDbCmd(context: Context, params: List<FolderInfo>, private val mailboxContext: MailboxContext) : DatabaseCommand<List<FolderInfo>, MailMessage, String>(context, MailMessage::class.java, params) {

    override fun request(dao: Dao<MailMessage, String>): AsyncDbHandler.CommonResponse<MailMessage, String> {
        // When params repeat a folder id, the later query overwrites the earlier entry. Empty
        // params give an empty map.
        val result = HashMap<Long, List<String>>()
        params.forEach { folder ->
            result[folder.folderId] = loadThreadIds(folder.folderId)
        }
        return AsyncDbHandler.CommonResponse(result)
    }

    private fun loadThreadIds(folderId: Long) =
            buildFolderThreadQuery(folderId).iterator().asSequence().mapTo(ArrayList(), { it.mailThreadId })

    private fun buildFolderThreadQuery(folderId: Long): QueryBuilder<MailThreadRepresentation, Int> =
            getDao<MailThreadRepresentation, Int>(MailThreadRepresentation::class.java).queryBuilder().apply {
                where().eq("folder_id", folderId)
                        .and()
                        .`in`("mail_thread", buildThreadSubQuery().selectColumns("id"))
            }

    /**
     * Limits threads to the login of mailboxContext's profile.
     */
    private fun buildThreadSubQuery() = getDao<MailThread, Int>(MailThread::class.java).queryBuilder().apply {
        where().eq("account", mailboxContext.profile.login)
    }

}
