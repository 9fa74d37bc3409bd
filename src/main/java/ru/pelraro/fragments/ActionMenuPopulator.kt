/*
 * Copies a domain ActionMenu into an Android Menu. Items without sub-items become plain entries
 * with title, icon and show-as-action flag. Items with sub-items become sub-menus whose children
 * get a title and flag but no icon. Each visibility type maps to one MenuItem show-as-action
 * constant.
 */
package ru.pelraro.fragments

import android.view.Menu
import android.view.MenuItem
import ru.pelraro.mailbox.content.ActionMenu

class ActionMenuPopulator {

    fun populateMenu(actionMenu: ActionMenu, androidMenu: Menu) {
        for (item in actionMenu.items) {
            // An item's sub-items alone decide between a plain entry and a sub-menu; nesting stops
            // at one level because children are added as plain entries.
            if  (item.subItems.isEmpty()) {
                addItem(androidMenu, item)
            } else  {
                addSubMenu(androidMenu, item)
            }
        }
    }

    private fun addItem(menu: Menu, item: ActionMenu.Item) {
        // Menu.NONE as group and order gives every entry the same order, so entries appear in
        // insertion order.
        menu.add(Menu.NONE, item.id, Menu.NONE, item.action.titleResId)
                .setIcon(item.action.iconResId)
                .setShowAsAction(item.visibilityType.toShowAsAction())
    }

    private fun addSubMenu(menu: Menu, item: ActionMenu.Item) {
        val subMenu = menu.addSubMenu(Menu.NONE, item.id, Menu.NONE, item.action.titleResId)
        subMenu.setIcon(item.action.iconResId)
        // Removes the sub-menu header so the opened list shows only the child entries.
        subMenu.clearHeader()
        subMenu.item.setShowAsAction(item.visibilityType.toShowAsAction())
        for (subItem in item.subItems) {
            subMenu.add(Menu.NONE, subItem.id, Menu.NONE, subItem.action.titleResId)
                    .setShowAsAction(subItem.visibilityType.toShowAsAction())
        }
    }

    private fun ActionMenu.VisibilityType.toShowAsAction() =
            when (this) {
                ActionMenu.VisibilityType.ALWAYS_SHOWN -> MenuItem.SHOW_AS_ACTION_ALWAYS
                ActionMenu.VisibilityType.IF_ROOM -> MenuItem.SHOW_AS_ACTION_IF_ROOM
                ActionMenu.VisibilityType.ALWAYS_HIDDEN -> MenuItem.SHOW_AS_ACTION_NEVER
            }
}
