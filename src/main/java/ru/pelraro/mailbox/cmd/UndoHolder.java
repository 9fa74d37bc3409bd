/*
 * Keeps at most one pending undo, flushing the previous one before storing a replacement.
 */
package ru.pelraro.mailbox.cmd;

public class UndoHolder {

    private Undoable undo;

    public void setUndoable(Undoable undoable) {
        if(undo != null) {
            undo.flush();
            undo = null;
        }
        undo = undoable;
    }

}
