/*
 * Updates stored new-mail pushes after a message move. Each NewMailPush row matching both the
 * move's message id and profile id gets the target folder id. The response carries the number of
 * rows updated, which is zero when nothing matches.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.util.push.MovePush
import ru.pelraro.util.push.NewMailPush

class ChangeFolderInPushCommand(context: Context, params: MovePush) : DatabaseCommand<MovePush, NewMailPush, Int>(context, NewMailPush::class.java, params) {

    override fun request(dao: Dao<NewMailPush, Int>): AsyncDbHandler.CommonResponse<NewMailPush, Int> {
        val builder = dao.updateBuilder()
        builder.where().eq("message_id", params.msgId).and().eq("profile_id", params.profileId)
        builder.updateColumnValue("folder_id", params.folderTo)
        return AsyncDbHandler.CommonResponse(builder.update())
    }
}
