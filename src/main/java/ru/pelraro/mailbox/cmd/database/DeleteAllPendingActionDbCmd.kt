/*
 * Deletes every PendingSyncAction row whose login matches the login of the action passed as
 * params. No other field of that action is used. The response carries the number of rows deleted.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.PendingSyncAction

class DeleteAllPendingActionDbCmd(mContext: Context, mPendingSyncAction: PendingSyncAction) : DatabaseCommand<PendingSyncAction, PendingSyncAction, Int>(mContext, PendingSyncAction::class.java, mPendingSyncAction) {

    override fun request(dao: Dao<PendingSyncAction, Int>): AsyncDbHandler.CommonResponse<PendingSyncAction, Int> {
        val deleteBuilder = dao.deleteBuilder()
        deleteBuilder.where().eq("login", params.login)
        return AsyncDbHandler.CommonResponse(deleteBuilder.delete())
    }
}
