/*
 * Deletes messages in one account's folder whose thread is gone from the mail_thread table. A
 * message is removed only if its mail_thread_id is non-null and no thread row has that id.
 * Messages without a thread id are kept.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailMessage
import ru.pelraro.mailbox.content.MailThread

class CleanMessagesAfterMerge(
        context: Context,
        params: CleanMessagesAfterMerge.MergeCleanupParams
) : DatabaseCommand<CleanMessagesAfterMerge.MergeCleanupParams, MailMessage, String>(context, MailMessage::class.java, params) {

    override fun request(dao: Dao<MailMessage, String>): AsyncDbHandler.CommonResponse<MailMessage, String> {
        val threadExistsQueryBuilder = getDao<MailThread, Int>(MailThread::class.java).queryBuilder()
        // This raw condition is correlated: the unqualified mail_thread_id refers to the outer
        // message row, so the subquery checks for that message's own thread.
        threadExistsQueryBuilder.where().raw(String.format("%s = %s.%s", "mail_thread_id", "mail_thread", "_id"))
        val deleteBuilder = dao.deleteBuilder()
        deleteBuilder.where()
            .eq("account", params.account)
            .and().eq("mFolder", params.folderId)
            .and().isNotNull("mail_thread_id")
            .and().not().exists(threadExistsQueryBuilder)

        return AsyncDbHandler.CommonResponse(deleteBuilder.delete())
    }


    data class MergeCleanupParams(val account: String, val folderId: Long) {
        override fun toString(): String {
            return "Params(account=$account, folderId=$folderId)"
        }
    }
}
