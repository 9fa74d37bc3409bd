/*
 * Enabled while the host is refreshing; running it calls the host's refresh.
 */
package ru.pelraro.fragments.mailbox.actions

class PromoAction(private val priority: Int,
                  private val host: MailboxStateListener) : SelectionState {
    override fun getSelectedCount() = priority
    override fun isSelected(): Boolean {
        return host.isRefreshing
    }
    override fun clearSelection() {
        host.refresh()
    }
}
