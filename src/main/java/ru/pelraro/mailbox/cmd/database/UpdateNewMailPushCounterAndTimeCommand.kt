/*
 * Records one more request against a profile's new-mail push records whose message ids are listed.
 * Matching rows are loaded, stamped with the new time, have their counter incremented, and are
 * written back one at a time. The response holds the summed update counts.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context

import com.j256.ormlite.dao.Dao

import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.util.push.NewMailPush

class UpdateNewMailPushCounterAndTimeCommand(context: Context, params: UpdateCounterTimeParams)
    : DatabaseCommand<UpdateNewMailPushCounterAndTimeCommand.UpdateCounterTimeParams, NewMailPush, Int>(context, NewMailPush::class.java, params) {
    data class UpdateCounterTimeParams(val login: String, val msgIds: Iterable<String>, val newTime: Long) {
        override fun toString() = "Params(login=$login, msgIds=$msgIds, newTime=$newTime)"
    }

    override fun request(dao: Dao<NewMailPush, Int>): AsyncDbHandler.CommonResponse<NewMailPush, Int> {
        return AsyncDbHandler.CommonResponse(
                dao.queryBuilder().apply {
                    where().eq("profile_id", params.login).and().`in`("message_id", params.msgIds)
                }.query().map { item ->
                    item.lastRequestedTime = params.newTime
                    // Each matching row counts one more executed request.
                    item.requestExecutedCount += 1
                    // Each update returns the rows it changed; two matching records give a total
                    // of 2, and no matches give 0.
                    dao.update(item)
                }.sum()
        )
    }
}
