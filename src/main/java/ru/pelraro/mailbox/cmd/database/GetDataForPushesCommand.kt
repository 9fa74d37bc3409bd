/*
 * Builds notification data for a batch of new-mail pushes of one account. It loads the folders the
 * pushes point to and, when asked, the stored smart replies for their messages. Each push is then
 * paired with its matching folder and replies in an `Entity.NotificationData`. The command is
 * routed to the executor registered as "DATABASE".
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import android.provider.BaseColumns
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.cmd.CommandExecutor
import ru.pelraro.mailbox.cmd.CommandExecutors
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.MailBoxFolder
import ru.pelraro.mailbox.content.SmartReply
import ru.pelraro.util.push.Entity
import ru.pelraro.util.push.NewMailPush

class GetDataForPushesCommand(
    context: Context,
    params: GetDataForPushesParams
) : DatabaseCommand<GetDataForPushesCommand.GetDataForPushesParams, MailBoxFolder, Long>(context, MailBoxFolder::class.java, params) {

    /**
     * The folders are always loaded. Smart replies are queried only when `needSmartReplies` is
     * set. The returned list has one entry per push, in the order of `params.pushes`.
     */
    override fun request(dao: Dao<MailBoxFolder, Long>) =
        loadFoldersForPushes(dao).let { folders ->
            if (params.needSmartReplies) {
                val smartRepliesMap = loadSmartRepliesByMessageId()
                buildNotificationDataWithSmartReplies(params.pushes, folders, smartRepliesMap)
            } else { buildNotificationData(params.pushes, folders) }
        }.let { AsyncDbHandler.CommonResponse<MailBoxFolder, Long>(it) }

    /**
     * The folder rows are selected by `_ID` among the pushes' folder ids and limited to
     * `params.account`. Repeated folder ids simply match the same row.
     */
    private fun loadFoldersForPushes(dao: Dao<MailBoxFolder, Long>) = dao
        .queryBuilder()
        .where()
        .`in`(BaseColumns._ID, params.pushes.map { it.folderId })
        .and()
        .eq("account", params.account)
        .query()

    /**
     * Pushes whose reply is already selected are left out of the lookup, so their notification
     * data later gets an empty reply list. `groupBy` keys the replies by message id and keeps the
     * query's order within each list.
     */
    private fun loadSmartRepliesByMessageId() = params.pushes
        .filterNot(NewMailPush::isReplySelected)
        .map(NewMailPush::getMessageId)
        .let { msgIds ->
            getDao<SmartReply, Int>(SmartReply::class.java)
                .queryBuilder()
                .apply {
                    where().eq("account", params.account)
                        .and().`in`("message_id", msgIds)
                }
                .query()
                .groupBy(SmartReply::messageId)
        }

    /**
     * This overrides the executor choice so the command runs on the single executor looked up
     * under "DATABASE".
     */
    override fun selectCodeExecutor(selector: CommandExecutors): CommandExecutor = selector.getSingleCommandExecutor("DATABASE")

    private fun buildNotificationDataWithSmartReplies(
        pushes: List<NewMailPush>,
        folders: List<MailBoxFolder>,
        smartRepliesByMessageId: Map<String, List<SmartReply>>
    ) = pushes.map { push ->
        Entity.NotificationData(
            findFolderForPush(push, folders),
            push,
            smartRepliesByMessageId[push.messageId] ?: emptyList()
        )
    }

    private fun buildNotificationData(
        pushes: List<NewMailPush>,
        folders: List<MailBoxFolder>
    ) = pushes.map { push ->
        Entity.NotificationData(findFolderForPush(push, folders), push, emptyList())
    }

    /**
     * A folder matches only when both its account name and its non-null id agree with the push.
     * The result is null when no loaded folder fits, and that null goes into `NotificationData`.
     */
    private fun findFolderForPush(push: NewMailPush, folders: List<MailBoxFolder>) =
        folders.find { folder ->
            folder.accountName == push.profileId && folder.id != null && folder.id == push.folderId
        }

    /**
     * `needSmartReplies` decides whether the extra `SmartReply` query runs at all.
     */
    data class GetDataForPushesParams(
        val pushes: List<NewMailPush>,
        val account: String,
        val needSmartReplies: Boolean
    ) {
        override fun toString(): String =
            "Params(pushes=$pushes, account=$account, needSmartReplies=$needSmartReplies)"
    }
}
