/*
 * A scheduling Job that prefetches smart replies for a single account. Each run builds a mailbox
 * context from the account string and passes it to a new PrefetchSmartReplyCmd. Equality and hash
 * depend only on the account.
 */
package ru.pelraro.mailbox.content.update

import android.content.Context

import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.prefetch.PrefetchSmartReplyCmd
import ru.pelraro.mailbox.cmd.server.CommandStatus
import ru.pelraro.mailbox.content.MailboxProfile
import ru.pelraro.mailbox.content.impl.BaseMailboxContext
import ru.pelraro.util.scheduling.Job
import ru.pelraro.utils.TimeUtils

class PushSmartRepliesPrefetchJob(val account: String) : Job("PushFolderSyncJob") {

    override fun createCommand(context: Context): Command<*, CommandStatus<*>> {
        // A fresh MailboxProfile and BaseMailboxContext are built on every call from the stored
        // account.
        return PrefetchSmartReplyCmd(context, BaseMailboxContext(MailboxProfile(account)), TimeUtils.TimeProvider())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Needs an exact class match, so an instance of a subclass never equals this job.
        if (javaClass != other?.javaClass) return false

        other as PushSmartRepliesPrefetchJob

        return account == other.account
    }

    /**
     * Hashes the same field that equals compares, so equal jobs have equal hashes.
     */
    override fun hashCode(): Int = account.hashCode()
}
