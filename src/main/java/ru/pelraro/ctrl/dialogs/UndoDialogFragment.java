/*
 * Base for editor-factory dialogs that carry undo support in their arguments: an
 * UndoStringProvider and, optionally, an UndoPreparedListener, both Serializable and read back by
 * two getters. Its UndoNotifier callbacks, onUndoAvailable and onUndoHidden, do nothing here.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoNotifier;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.sound.Sound;

public abstract class UndoDialogFragment extends EditorFactoryDialog implements UndoNotifier {

    private static Bundle createArguments(EditorFactory factory, UndoStringProvider undoStringProvider) {
        // Starts from the EditorFactoryDialog arguments for the factory and adds the string
        // provider.
        Bundle arguments = createArguments(factory);
        arguments.putSerializable("undo_messages_provider", undoStringProvider);
        return arguments;
    }

    public static Bundle createArgumentsWithListener(EditorFactory factory,
                                                     UndoStringProvider undoStringProvider,
                                                     UndoPreparedListener listener) {
        Bundle arguments = createArguments(factory, undoStringProvider);
        // getUndoPreparedListener reads this back; Bundle.getSerializable returns null for a key
        // that was never put.
        arguments.putSerializable("extra_undo_prepared_listener", listener);
        return arguments;
    }

    @Override
    public void onUndoAvailable(Undoable undoable, String stringId, Sound sound) {

    }

    protected UndoStringProvider getUndoStringProvider() {
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    protected UndoPreparedListener getUndoPreparedListener(){
        return (UndoPreparedListener) getArguments().getSerializable("extra_undo_prepared_listener");
    }


    @Override
    public void onUndoHidden() {

    }
}
