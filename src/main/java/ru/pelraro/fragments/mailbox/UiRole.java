/*
 * Each constant maps one tool bar button to a single call on the tool bar callback and holds no
 * state of its own. Both mute constants share onNotificationsMuted and differ only by its flag:
 * true to mute, false to unmute. Adding a button means adding a constant with its own execute.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.view.massops.ToolBarAction;
import ru.pelraro.ui.MassOperationsToolBar;

/**
 * What a button of the mass operations tool bar does on the mailbox screen.
 */
public enum UiRole implements ToolBarAction.Command {
    ENTER_EDIT_MODE {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onEnterEditMode();
        }
    },
    // Cancel leaves edit mode by clearing the selection.
    EXIT_EDIT_MODE {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onSelectionCleared();
        }
    },
    /**
     * Forwards with no argument; which items are deleted is up to the callback.
     */
    DELETE_ALL {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onDelete();
        }
    },
    SELECT_ALL {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onSelectAll();
        }
    },
    /**
     * Like DELETE_ALL, it passes no selection; the callback decides what is marked read.
     */
    MARK_ALL_READ {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onMarkRead();
        }
    },
    MUTE_NOTIFICATIONS {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onNotificationsMuted(true);
        }
    },
    UNMUTE_NOTIFICATIONS {
        @Override
        public void execute(MassOperationsToolBar.ToolBarCallback callback) {
            callback.onNotificationsMuted(false);
        }
    }
}
