package ru.pelraro.ctrl.dialogs;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.UndoPreparedListener;

/**
 * Gives the listener told of an undo offered after a move; travels in dialog arguments.
 */
public interface UndoListenerFabric extends Serializable {

    UndoPreparedListener getForFolder(long folderId);

    UndoPreparedListener getNotSpamListener();
}
