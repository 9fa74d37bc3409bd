/*
 * Callback for showing an undo offer with a caption and sound, and for hiding it.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.sound.Sound;

public interface UndoNotifier {

    public void onUndoAvailable(Undoable undoable, String captionText, Sound sound);

    public void onUndoHidden();
}
