package ru.pelraro.fragments.mailbox.actions

/**
 * Priority is reported as the selected count for ranking; enabled only while the host is empty.
 */
class CartAction(private val priority: Int,
                 private val host: MailboxStateListener) : SelectionState {
    override fun getSelectedCount() = priority
    override fun isSelected(): Boolean {
        return host.isEmpty
    }
    override fun clearSelection() {
        host.notifyChanged()
    }

}
