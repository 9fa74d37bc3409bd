/*
 * Inserts a batch of smart replies, calling copy() on each one when the command is built. The
 * response carries the total number of rows created.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context

import com.j256.ormlite.dao.Dao

import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.SmartReply

class SaveSmartReplyCommand(context: Context, smartReplies: Iterable<SmartReply>) : DatabaseCommand<Iterable<SmartReply>, SmartReply, Int>(
        context,
        SmartReply::class.java,
        smartReplies.map {
            it.copy()
        }
) {

    override fun request(dao: Dao<SmartReply, Int>): AsyncDbHandler.CommonResponse<SmartReply, Int> {
        // create returns a row count for each item, and sum adds them; three replies inserted give
        // 3.
        return AsyncDbHandler.CommonResponse(params.map { smartReply ->
            dao.create(smartReply)
        }.sum())
    }
}
