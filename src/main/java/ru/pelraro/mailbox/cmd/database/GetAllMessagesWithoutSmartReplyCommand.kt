/*
 * Finds new-mail pushes that still need a smart reply fetched for one account. `request` first
 * reads eligible push rows from the `NewMailPush` table. It narrows them to message ids that the
 * message table flags with `smart_reply` and that have no row in the `SmartReply` table. Each step
 * queries a different DAO obtained through `getDao`, filters by `params.login`, and feeds its id
 * list into the next step's `IN` clause.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import android.provider.BaseColumns
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.cmd.prefetch.PrefetchSmartReplyCmd
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailMessageContent
import ru.pelraro.mailbox.content.SmartReply
import ru.pelraro.util.push.NewMailPush

class GetAllMessagesWithoutSmartReplyCommand(context: Context, params: GetAllMessagesWithoutSmartReplyParams) :
    DatabaseCommand<GetAllMessagesWithoutSmartReplyCommand.GetAllMessagesWithoutSmartReplyParams,
            MailMessageContent,
            Int>(context, MailMessageContent::class.java, params) {

    /**
     * The result is the list of `PushWithSmartReplyData` left after both filtering steps, and it
     * is empty when no push qualifies.
     */
    override fun request(dao: Dao<MailMessageContent, Int>): AsyncDbHandler.CommonResponse<MailMessageContent, Int> =
        AsyncDbHandler.CommonResponse<MailMessageContent, Int>(
            filterMessagesWithoutSmartReply(queryPushesToCheck())
        )

    // Keeps pushes whose messages are flagged as having smart replies but have none stored yet
    private fun filterMessagesWithoutSmartReply(pushesFromDb: List<PrefetchSmartReplyCmd.PushWithSmartReplyData>) =
            pushesFromDb.takeIf { it.isNotEmpty() }
                ?.let { pushesList -> findSmartReplyMessageIds(pushesList.map { it.msgId }) }
                ?.let(::filterIdsWithoutSmartReply)
                ?.let { idsWithoutSmartReply ->
                    pushesFromDb.filter { pushesFromDbData ->
                        idsWithoutSmartReply.contains(pushesFromDbData.msgId)
                    }
                }
                ?: listOf()

    /**
     * Only `message_id` and `request_executed_counter` are selected, so the other fields of the
     * loaded `NewMailPush` objects are not filled. Both time and counter limits are strict, so a
     * push whose counter equals `requestsAmountLimit` is excluded.
     */
    private fun queryPushesToCheck() =
        getDao<NewMailPush, String>(NewMailPush::class.java).queryBuilder()
            .selectColumns("message_id", "request_executed_counter")
            .where()
            .eq("profile_id", params.login)
            .and()
            .lt("last_request_time", params.lastRequestBeforeTimeLimit)
            .and()
            .lt("request_executed_counter", params.requestsAmountLimit)
            .query()
            .map {
                // Each push row is reduced to its message id and how many requests have already
                // been executed for it.
                PrefetchSmartReplyCmd.PushWithSmartReplyData(it.messageId, it.requestExecutedCount) }

    /**
     * Returns the subset of `messageIds` whose message rows belong to this account and have
     * `smart_reply` set to true. Only the `_ID` column is loaded.
     */
    private fun findSmartReplyMessageIds(messageIds: List<String>): List<String> =
        getDao<MailMessageContent, Int>(MailMessageContent::class.java).queryBuilder()
            .selectColumns(listOf(BaseColumns._ID))
            .where()
            .eq("smart_reply", true)
            .and()
            .eq("account", params.login)
            .and()
            .`in`(BaseColumns._ID, messageIds)
            .query()
            .map { it.id }

    /**
     * `distinct` plus the set give quick membership checks against message ids that already have
     * replies. The input order of `messageIds` is kept, so an id with no `SmartReply` row
     * survives.
     */
    private fun filterIdsWithoutSmartReply(messageIds: List<String>): List<String> =
        getDao<SmartReply, Int>(SmartReply::class.java).queryBuilder()
                .selectColumns("message_id")
                .distinct()
                .where()
                .eq("account", params.login)
                .and()
                .`in`("message_id", messageIds)
                .query()
                .map { it.messageId }
                .toSet()
                .let { idsWithSmartReply ->
                    messageIds.filterNot { idsWithSmartReply.contains(it) }
                }

    /**
     * `lastRequestBeforeTimeLimit` is compared with `last_request_time` in the same units that
     * column stores.
     */
    data class GetAllMessagesWithoutSmartReplyParams(
        val lastRequestBeforeTimeLimit: Long,
        val requestsAmountLimit: Int,
        val login: String
    ) {
        override fun toString(): String =
            "Params(lastRequestBeforeTimeLimit=$lastRequestBeforeTimeLimit, " +
                    "requestsAmountLimit=$requestsAmountLimit, login=$login)"
    }
}
