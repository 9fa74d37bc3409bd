/*
 * Runs the smart-reply prefetch as one step of the prefetcher state machine. createCommand
 * supplies a PrefetchSmartReplyCmd. Once the prefetch finishes, the base class's nextState
 * overload picks what comes next. Becoming active, a folder change or a pull-to-refresh all switch
 * straight to MailListInFolderState. isEnabled tells callers whether smart replies are turned on
 * in configuration.
 */
package ru.pelraro.mailbox.content.impl.prefetch

import android.content.Context

import ru.pelraro.config.ConfigurationRepository
import ru.pelraro.mailbox.cmd.prefetch.PrefetchCommand
import ru.pelraro.mailbox.cmd.prefetch.PrefetchSmartReplyCmd
import ru.pelraro.mailbox.content.MailboxContext
import ru.pelraro.mailbox.content.impl.CommonDataManager
import ru.pelraro.utils.TimeUtils

internal class SmartReplyState(
        stateContainer: StateContainer,
        dataManager: CommonDataManager,
        mailboxContext: MailboxContext
) : PrefetcherState(stateContainer, dataManager, mailboxContext) {

    /**
     * A new command and a new TimeProvider are built on each call, using the application context
     * held by dataManager.
     */
    internal override fun createCommand(): PrefetchCommand = PrefetchSmartReplyCmd(dataManager.applicationContext, mailboxContext, TimeUtils.TimeProvider())

    internal override fun onBecameActive(context: MailboxContext, mode: StateContainer.Mode) {
        // Uses the context passed in, not the mailboxContext field, so the list state is tied to
        // the mailbox of this call; mode is ignored.
        nextState(MailListInFolderState(stateContainer, dataManager, context))
    }

    internal override fun onPrefetchComplete(mailboxContext: MailboxContext) {
        // Calls the inherited nextState overload that takes only a context, not one of the
        // explicit MailListInFolderState hand-offs used below.
        nextState(mailboxContext)
    }

    internal override fun onFolderChanged(mailboxContext: MailboxContext, folderId: Long, mode: StateContainer.Mode) {
        nextState(MailListInFolderState(stateContainer, dataManager, mailboxContext))
    }

    internal override fun onPullToRefresh(mailboxContext: MailboxContext, mode: StateContainer.Mode) {
        nextState(MailListInFolderState(stateContainer, dataManager, mailboxContext))
    }

    companion object {
        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            // Configuration is read fresh on every call, so the answer tracks the repository's
            // current values; enabling depends on the configured push types.
            val provider = ConfigurationRepository.from(context)
            val configuration = provider.configuration
            return configuration.notificationSmartRepliesSettings.isEnabled(configuration.pushTypes)
        }
    }
}
