/*
 * Enabled while the host reports more items; running it asks the host to load more.
 */
package ru.pelraro.fragments.mailbox.actions

class NotifyAction(private val priority: Int,
                   private val host: MailboxStateListener) : SelectionState {
    override fun getSelectedCount() = priority
    override fun isSelected(): Boolean {
        return host.hasMore()
    }

    override fun clearSelection() {
        host.loadMore()
    }

}
