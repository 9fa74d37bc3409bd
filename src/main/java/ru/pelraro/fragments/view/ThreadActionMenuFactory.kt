/*
 * Builds the action menu for the toolbar shown over messages in a thread, picking entries from the
 * thread view actions mode in the configuration. Each chosen action is added as always shown and
 * bound to a method reference on the listener, so taps go straight to ActionMenuListener. When
 * hideToolbarActions is true, both optional groups are skipped and build() runs on an empty
 * builder.
 */
package ru.pelraro.fragments.view

import ru.pelraro.mailbox.content.ActionMenu
import ru.pelraro.mailbox.content.ActionMenuBuilder
import ru.pelraro.mailbox.content.BarPlace
import ru.pelraro.mailbox.content.Configuration
import ru.pelraro.mailbox.content.PredefinedMenuAction
import ru.pelraro.mailbox.content.impl.CommonDataManager

class ThreadActionMenuFactory {
    fun create(dataManager: CommonDataManager,
               listener: ActionMenuListener,
               configuration: Configuration,
               hideToolbarActions: Boolean): ActionMenu {
        val builder = ActionMenuBuilder(configuration, BarPlace.MESSAGES_IN_THREAD_TOOLBAR)
        val actionsConfig = configuration.getThreadViewActionsMode()
        // The flag toggle and the move/spam/archive/delete group are decided independently, so
        // either one can appear without the other.
        if (actionsConfig.needShowFlagOnToolbar() && !hideToolbarActions) {
            builder.add(PredefinedMenuAction.FLAG.action,
                    ActionMenu.VisibilityType.ALWAYS_SHOWN,
                    listener::toggleFlag)
        }
        // Entries enter the builder in call order: move, spam, optional archive, then delete. For
        // example, with the function option on and needArchiveAction false, this group adds three
        // entries.
        if (actionsConfig.needShowFunctionOnToolbar() && !hideToolbarActions) {
            builder.add(PredefinedMenuAction.MOVE.action,
                    ActionMenu.VisibilityType.ALWAYS_SHOWN,
                    listener::onMove)
                    .add(PredefinedMenuAction.SPAM.action,
                            ActionMenu.VisibilityType.ALWAYS_SHOWN,
                            listener::onSpam)
            if (dataManager.needArchiveAction()) {
                builder.add(PredefinedMenuAction.ARCHIVE.action,
                        ActionMenu.VisibilityType.ALWAYS_SHOWN,
                        listener::onArchive)
            }
            builder.add(PredefinedMenuAction.DELETE.action,
                    ActionMenu.VisibilityType.ALWAYS_SHOWN,
                    listener::onDelete)
        }
        return builder.build()
    }
}
