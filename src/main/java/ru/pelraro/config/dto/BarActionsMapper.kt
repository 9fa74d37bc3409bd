/*
 * Turns the bar-actions settings section into a map from bar place to ordered action lists, and
 * only the messages-in-thread toolbar entry is ever filled. mapBarActions first checks that at
 * least one of the three flags is on. buildBarActionsOrder then converts the three name lists
 * through the name lookup, dropping any name it does not know.
 */
package ru.pelraro.config.dto

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.BarActionsConfig
import ru.pelraro.mailbox.content.ActionMenu
import ru.pelraro.mailbox.content.BarPlace
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.mailbox.content.PredefinedMenuAction

class BarActionsMapper {

    /**
     * A null config, or one whose three flags are all off, yields an empty map rather than an
     * entry with empty lists.
     */
    fun mapBarActions(config: BarActionsConfig?): Map<BarPlace, Configuration.BarActionsOrder> {
        val map = HashMap<BarPlace, Configuration.BarActionsOrder>()

        if (config != null && hasVisibleActions(config.messagesInThread)) {
            map[BarPlace.MESSAGES_IN_THREAD_TOOLBAR] = buildBarActionsOrder(config.messagesInThread)
        }

        return map
    }

    private fun hasVisibleActions(config: BarActionsConfig.MessagesInThreadConfig): Boolean {
        with(config) {
            return isAlwaysShownEnabled || isIfRoomEnabled || isAlwaysHiddenEnabled
        }
    }

    private fun buildBarActionsOrder(config: BarActionsConfig.MessagesInThreadConfig): Configuration.BarActionsOrder {
        return Configuration.BarActionsOrder(
            toActionList(config.alwaysShown),
            toActionList(config.ifRoom),
            toActionList(config.alwaysHidden)
        )
    }

    private fun toActionList(list: List<String>): MutableList<ActionMenu.Action> {
        // Unknown names are skipped, so ["delete", "foo", "spam"] gives two actions in the same
        // order.
        return list.mapNotNullTo(ArrayList()) { findPredefinedAction(it) }
    }

    private fun findPredefinedAction(actionName: String): ActionMenu.Action? = when (actionName) {
        "delete" -> PredefinedMenuAction.DELETE.action
        "flag" -> PredefinedMenuAction.FLAG.action
        "archive" -> PredefinedMenuAction.ARCHIVE.action
        "move" -> PredefinedMenuAction.MOVE.action
        "spam" -> PredefinedMenuAction.SPAM.action
        else -> null
    }
}
