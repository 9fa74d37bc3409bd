package ru.pelraro.mailbox.cmd;

/**
 * An undo action that can be run or dropped; listeners hear when it becomes ready.
 */
public interface Undoable extends ObserverRegistry<UndoPreparedListener>{

    void undo();

    void flush();

    /**
     * Same as addListener: the listener hears when the undo is ready.
     */
    default void addUndoPreparedListener(UndoPreparedListener listener) {
        addListener(listener);
    }

}
