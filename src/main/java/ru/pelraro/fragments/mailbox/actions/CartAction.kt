package ru.pelraro.fragments.mailbox.actions

/**
 * Priority is reported as the selected count for ranking; enabled only while the host allows the category plate.
 */
class CartAction(private val priority: Int,
                 private val host: MailboxStateListener) : SelectionState {
    override fun getSelectedCount() = priority
    override fun isSelected(): Boolean {
        return host.isCategoryPlateAllowed
    }
    override fun clearSelection() {
        host.notifyChanged()
    }

}
