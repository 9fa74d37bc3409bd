/*
 * Marks stored new-mail push records as having a smart reply selected, matching on message id and
 * profile. The request builds one update statement and returns the number of rows it changed
 * inside a CommonResponse.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context

import com.j256.ormlite.dao.Dao

import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.util.push.NewMailPush

class MarkPushHasSelectedSmartReply(context: Context, params: MarkReplySelectedParams) : DatabaseCommand<MarkPushHasSelectedSmartReply.MarkReplySelectedParams, NewMailPush, Int>(context, NewMailPush::class.java, params) {

    /**
     * login is typed Any and goes straight into the profile_id comparison.
     */
    data class MarkReplySelectedParams(val login: Any, val msgId: String) {
        override fun toString() = "Params(login=$login, msgId=$msgId)"
    }

    override fun request(dao: Dao<NewMailPush, Int>): AsyncDbHandler.CommonResponse<NewMailPush, Int> {
        return dao.updateBuilder().apply {
            where().eq("message_id", params.msgId).and().eq("profile_id", params.login)
            // Only reply_selected changes; rows matching both conditions are set to true, and the
            // operation can be repeated without harm.
            updateColumnValue("reply_selected", true)
        }.let { AsyncDbHandler.CommonResponse(it.update()) }
    }
}
