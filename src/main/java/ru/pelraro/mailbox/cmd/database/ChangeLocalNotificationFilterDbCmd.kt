/*
 * Mutes or unmutes notifications from one sender for one account by writing or deleting a
 * LocalNotificationFilter row. needMute picks save or delete, and the number of changed rows goes
 * into the response. An SQLException is returned inside the response rather than thrown.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.dao.Dao
import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.LocalNotificationFilter
import java.sql.SQLException

class ChangeLocalNotificationFilterDbCmd(context: Context, params: ChangeLocalNotificationFilterDbCmd.FilterParams) : DatabaseCommand<ChangeLocalNotificationFilterDbCmd.FilterParams, LocalNotificationFilter, Int>(context, LocalNotificationFilter::class.java, params) {

    override fun request(dao: Dao<LocalNotificationFilter, Int>): AsyncDbHandler.CommonResponse<LocalNotificationFilter, Int> {
        return try {
            val response = if (params.needMute) {
                saveFilter(dao)
            } else {
                deleteFilter(dao)
            }
            AsyncDbHandler.CommonResponse<LocalNotificationFilter, Int>(response)
        } catch (e: SQLException) {
            AsyncDbHandler.CommonResponse<LocalNotificationFilter, Int>(e as Exception)
        }
    }

    /**
     * Deletes every row for this account and sender; unmuting a sender that has no row returns 0.
     */
    private fun deleteFilter(dao: Dao<LocalNotificationFilter, Int>): Int {
        val deleteBuilder = dao.deleteBuilder()
        deleteBuilder.where().eq("account", params.account).and().eq("sender", params.sender)
        return deleteBuilder.delete()
    }

    private fun saveFilter(dao: Dao<LocalNotificationFilter, Int>): Int {
        val filter = LocalNotificationFilter()
        filter.account = params.account
        filter.senderName = params.sender
        // Reusing the existing row's generated id makes createOrUpdate update that row instead of
        // inserting another, so muting the same sender twice leaves one row.
        val existingFilter = dao.queryBuilder().where().eq("account", params.account).and().eq("sender", params.sender).queryForFirst()
        if (existingFilter != null) {
            filter.generatedId = existingFilter.generatedId
        }
        val status = dao.createOrUpdate(filter)
        return status.numLinesChanged
    }

    data class FilterParams(val account: String, val sender: String, val needMute: Boolean) {
        override fun toString(): String {
            return "Params(account=$account, sender=$sender, needMute=$needMute)"
        }
    }
}
