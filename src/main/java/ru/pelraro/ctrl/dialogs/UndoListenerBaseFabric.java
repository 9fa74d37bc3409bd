/*
 * Maps a destination folder id to an undo listener that records an analytics action name, and
 * leaves the making of that listener to subclasses through getUndoLoggerListener. Each getUndo
 * method and getNotSpamListener passes a fixed action string. UndoAnalyticLogAction is a base
 * listener that stores that string and has empty undo callbacks.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.UndoPreparedListener;

public abstract class UndoListenerBaseFabric implements UndoListenerFabric {
    @Override
    public UndoPreparedListener getForFolder(long folderId) {
        // Target folder id selects which undo action is logged
        if (folderId == -1L) {
            return getUndoDeleteFromBin();
        } else if (folderId == 950L) {
            return getUndoSpam();
        } else if (folderId == 500009L) {
            return getUndoArchive();
        } else if (folderId == 500002L) {
            return getUndoDelete();
        }
        return getUndoMove();
    }

    protected UndoPreparedListener getUndoDeleteFromBin() {
        return getUndoLoggerListener("DeleteFromBin");
    }

    protected UndoPreparedListener getUndoDelete() {
        return getUndoLoggerListener("Delete");
    }

    protected UndoPreparedListener getUndoSpam() {
        return getUndoLoggerListener("MarkSpam");
    }

    protected UndoPreparedListener getUndoMove() {
        return getUndoLoggerListener("Move");
    }

    protected UndoPreparedListener getUndoArchive() {
		return getUndoLoggerListener("Archive");
	}

    @Override
    public UndoPreparedListener getNotSpamListener() {
        return getUndoLoggerListener("MarkNotSpam");
    }

    /**
     * Subclasses build the listener for an action name such as "Move" or "MarkNotSpam".
     */
    protected abstract UndoPreparedListener getUndoLoggerListener(final String action);

    /**
     * Holds the action name, which subclasses read through getAction; onUndoPrepared and
     * onUndoCancelled do nothing at this level.
     */
    public static abstract class UndoAnalyticLogAction implements UndoPreparedListener {
        private final String mAction;

        public UndoAnalyticLogAction(final String action) {
            mAction = action;
        }

        protected String getAction() {
            return mAction;
        }

        @Override
        public void onUndoPrepared() {
        }

        @Override
        public void onUndoCancelled() {
        }
    }
}
