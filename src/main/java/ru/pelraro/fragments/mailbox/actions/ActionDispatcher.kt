@file:JvmName("ActionDispatcher")

package ru.pelraro.fragments.mailbox.actions

/**
 * Runs the enabled action with the highest priority.
 */
@JvmName("apply")
fun List<SelectionState>.runFirstEnabled() {
    // Ties keep list order because the sort is stable; an empty or all-disabled list runs nothing.
    filter { it.isSelected() }.sortedByDescending { it.getSelectedCount() }.firstOrNull()?.run {
        clearSelection()
    }
}
