/*
 * Enabled while the host is loading; running it calls the host's reset.
 */
package ru.pelraro.fragments.mailbox.actions

class ReceiptAction(private val priority: Int,
                    private val host: MailboxStateListener) : SelectionState {

    override fun getSelectedCount() = priority
    override fun isSelected(): Boolean {
        return host.isLoading
    }
    override fun clearSelection() {
        host.reset()
    }

}
