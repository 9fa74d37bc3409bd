/*
 * Collects the actions a screen supports and builds an ActionMenu with numeric ids, using the
 * configuration's ordering for this bar place when one exists. Callers register items through the
 * add overloads and then call build. With a configured order, actions come out as always-shown,
 * then if-room, then always-hidden, and that grouping overrides each item's registered visibility.
 * Registered items the configuration does not name are left out. Without a configured order, items
 * keep their registration order and visibility.
 */
package ru.pelraro.mailbox.content

class ActionMenuBuilder(private val configuration: Configuration, private val barPlace: BarPlace) {

    private val supportedItems: ArrayList<SupportedItem> = ArrayList()

    fun add(
            action: ActionMenu.Action,
            visibilityType: ActionMenu.VisibilityType,
            callback: () -> Unit
    ): ActionMenuBuilder {
        supportedItems.add(SupportedItem(action, emptyList(), visibilityType, callback))
        return this
    }

    fun add(
            action: ActionMenu.Action,
            visibilityType: ActionMenu.VisibilityType,
            subItems: List<Pair<ActionMenu.Action, () -> Unit>>
    ): ActionMenuBuilder {
        // A parent item keeps the default no-op callback, so selecting it does nothing itself and
        // only its sub-items run code.
        supportedItems.add(
                SupportedItem(action, subItems.map { SupportedSubItem(it.first, it.second) }, visibilityType)
        )
        return this
    }

    fun build(): ActionMenu {
        val itemsOrder = configuration.barActionsOrder[barPlace]
        val preparedItems = itemsOrder?.let {
            prepareFromConfig(it)
        } ?: prepareWithoutConfig()
        return ActionMenu(preparedItems)
    }

    private fun prepareFromConfig(itemsOrder: Configuration.BarActionsOrder): List<ActionMenu.Item> {
        val result = ArrayList<ActionMenu.Item>()
        // The index is threaded through the three groups so that ids keep rising across them
        // instead of restarting per group.
        var index = 0

        index = appendActionsFromConfig(
                itemsOrder.alwaysShown, ActionMenu.VisibilityType.ALWAYS_SHOWN, result, index
        )
        index = appendActionsFromConfig(
                itemsOrder.ifRoom, ActionMenu.VisibilityType.IF_ROOM, result, index
        )
        appendActionsFromConfig(
                itemsOrder.alwaysHidden, ActionMenu.VisibilityType.ALWAYS_HIDDEN, result, index
        )

        return result
    }

    private fun appendActionsFromConfig(
            actions: List<ActionMenu.Action>,
            type: ActionMenu.VisibilityType,
            resultList: ArrayList<ActionMenu.Item>,
            startIndex: Int
    ): Int {
        var index = startIndex
        // Configured names with no registered item are skipped and do not advance the index.
        actions.forEach { action ->
            findSupportedItemByName(action.name) {
                index += 1
                resultList.add(createItem(index, it, type))
            }
        }
        return index
    }

    private fun findSupportedItemByName(name: String, onFound: (SupportedItem) -> Unit) {
        supportedItems.forEach {
            // Only the first registered item with a matching name is used, and later duplicates
            // are ignored.
            if (it.action.name == name) {
                onFound(it)
                return
            }
        }
    }

    private fun prepareWithoutConfig(): List<ActionMenu.Item> {
        return supportedItems.mapIndexed { index, supportedItem ->
            createItem(index, supportedItem, supportedItem.visibilityType)
        }
    }

    private fun createItem(index: Int, item: SupportedItem, type: ActionMenu.VisibilityType): ActionMenu.Item {
        // Sub-item ids are itemId * 10 plus the one-based sub position. For example, item 3's
        // second sub-item gets id 32. Sub-items are always shown and have no children of their
        // own.
        val itemId = index + 1
        return ActionMenu.Item(
                itemId,
                item.action,
                item.subItems.mapIndexed { subIndex, subItem ->
                    ActionMenu.Item(
                            itemId * 10 + subIndex + 1,
                            subItem.action,
                            emptyList(),
                            ActionMenu.VisibilityType.ALWAYS_SHOWN,
                            subItem.callback
                    )
                },
                type,
                item.callback
        )
    }

    private data class SupportedItem(
            val action: ActionMenu.Action,
            val subItems: List<SupportedSubItem>,
            val visibilityType: ActionMenu.VisibilityType,
            val callback: () -> Unit = {}
    )

    private data class SupportedSubItem(
            val action: ActionMenu.Action,
            val callback: () -> Unit
    )
}
