/*
 * Loads every stored `SmartReply` row for one account and message id with a single query and wraps
 * the result in a `CommonResponse`. When no reply is stored, the response carries an empty list.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.SmartReply

class GetSmartRepliesDbCommand(
    context: Context,
    params: GetSmartRepliesDbParams
) : DatabaseCommand<GetSmartRepliesDbCommand.GetSmartRepliesDbParams, SmartReply, Int>(context, SmartReply::class.java, params) {

    override fun request(dao: Dao<SmartReply?, Int?>): AsyncDbHandler.CommonResponse<SmartReply, Int>? {

        // Both the account and the message id must match, so the same message id under another
        // account is not returned.
        val smartReplies = dao
            .queryBuilder()
            .where()
            .eq("account", params.account)
            .and()
            .eq("message_id", params.msgId)
            .query()

        return AsyncDbHandler.CommonResponse(smartReplies)
    }

    data class GetSmartRepliesDbParams(
        val account: String,
        val msgId: String
    ) {
        override fun toString(): String = "Param(account=$account, msgId=$msgId)"
    }
}
