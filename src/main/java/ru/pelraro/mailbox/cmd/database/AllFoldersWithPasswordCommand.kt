/*
 * Loads folders as LoadFolders does, but ANDs a condition onto the base filter so that only
 * folders whose access_type equals the lock constant are returned.
 */
package ru.pelraro.mailbox.cmd.database

import android.content.Context
import com.j256.ormlite.stmt.Where
import ru.pelraro.mailbox.content.MailBoxFolder

class AllFoldersWithPasswordCommand(context: Context, login: String) : LoadFolders(context, login) {

    override fun applyLockFilter(base: Where<MailBoxFolder, Int>): Where<MailBoxFolder, Int> {
        return base.and().eq("access_type", MailBoxFolder.ACCESS_TYPE_LOCK)
    }
}
