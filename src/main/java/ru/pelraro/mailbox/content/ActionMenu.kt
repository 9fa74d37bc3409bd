/*
 * Holds a menu's items with their actions, visibility and callbacks, and routes a selected id to
 * the callback of the matching item.
 */
package ru.pelraro.mailbox.content

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

data class ActionMenu(
        val items: List<Item>
) {

    /**
     * Checks each item and then its sub-items before moving on to the next item. The first id
     * match runs its callback and returns true, and false means nothing matched.
     */
    fun handleAction(id: Int): Boolean {
        items.forEach { item ->
            if (item.id == id) {
                item.callback()
                return true
            }
            item.subItems.forEach {
                if (it.id == id) {
                    it.callback()
                    return true
                }
            }
        }
        return false
    }

    data class Item(
            val id: Int,
            val action: Action,
            val subItems: List<Item>,
            val visibilityType: VisibilityType,
            val callback: () -> Unit
    )

    enum class VisibilityType {
        ALWAYS_SHOWN,
        IF_ROOM,
        ALWAYS_HIDDEN
    }

    data class Action(
            val name: String,
            @StringRes val titleResId: Int,
            @DrawableRes val iconResId: Int
    )
}
