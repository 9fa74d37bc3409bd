/*
 * Counts stored local notification filters that match an account and a sender. The request parses
 * the raw RFC 822 sender header and runs a single count query through the DAO. It returns that
 * number wrapped in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context

import com.j256.ormlite.dao.Dao

import ru.pelraro.mailbox.content.AsyncDbHandler
import ru.pelraro.mailbox.content.LocalNotificationFilter
import ru.pelraro.utils.address.AddressParser

class LoadLocalNotificationFiltersDbCmd(context: Context, params: LocalFilterParams) : DatabaseCommand<LoadLocalNotificationFiltersDbCmd.LocalFilterParams, LocalNotificationFilter, Int>(context, LocalNotificationFilter::class.java, params) {

    /**
     * sendersRfc822 is the unparsed header text, so it may list several addresses or none.
     */
    data class LocalFilterParams(val account: String, val sendersRfc822: String) {
        override fun toString() = "Params(account=$account, sendersRfc822=$sendersRfc822)"
    }

    override fun request(dao: Dao<LocalNotificationFilter, Int>): AsyncDbHandler.CommonResponse<LocalNotificationFilter, Int> =
        // Counts the account's filters for the first parsed sender only
        AsyncDbHandler.CommonResponse(
            AddressParser.parse(params.sendersRfc822).let { parsedMailAddress ->
                if (parsedMailAddress.isNotEmpty()) {
                    // Only the bare address from the parsed entry is compared, so a display name
                    // in the header does not affect the match. countOf yields a long, which is
                    // narrowed to Int here.
                    parsedMailAddress[0].address.let { sender ->
                        dao.queryBuilder().where().eq("account", params.account).and()
                            .eq("sender", sender).countOf().toInt()
                    }
                } else {
                    // An empty parse result gives 0 without querying the database.
                    0
                }
            }
        )


}
