/*
 * ORMLite table of account and sender-name pairs, where each pair must be unique and rows are
 * keyed by a database-generated integer id.
 */
package ru.pelraro.mailbox.content

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = LocalNotificationFilter.TABLE_NAME)
data class LocalNotificationFilter(
        @DatabaseField(uniqueCombo = true, columnName = LocalNotificationFilter.COL_NAME_ACCOUNT)
        var account: String = "",

        @DatabaseField(uniqueCombo = true, columnName = LocalNotificationFilter.COL_NAME_SENDER)
        var senderName: String = ""
)
{
        /**
         * Stays zero until ORMLite assigns the id on insert; being declared in the body, it is
         * left out of the data class's equals and hashCode.
         */
        @SuppressWarnings("unused")
        @DatabaseField(generatedId = true, columnName = "id")
        var generatedId: Int = 0

        companion object {
                const val TABLE_NAME = "local_notification_filter"
                const val COL_NAME_ACCOUNT = "account"
                const val COL_NAME_SENDER = "sender"

        }
}
