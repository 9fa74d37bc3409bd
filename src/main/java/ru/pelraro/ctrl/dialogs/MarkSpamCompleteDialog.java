/*
 * Marks the EditorFactory's items as spam as an undoable action and plays the spam sound effect.
 * createEvent resolves the spam undo text and starts a MarkSpamEvent. That event passes
 * SoundEffect.spam to the base event. Its getUndoableAction builds an Editor with the event as
 * completion listener, the access callback and a composite undo listener, then calls spam to get
 * the Undoable.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedCompositeListener;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.sound.SoundEffect;

public class MarkSpamCompleteDialog extends UndoDialogFragment {

    public static BaseAccessDialog newInstance(EditorFactory factory, UndoStringProvider undoProvider, UndoPreparedListener listener) {
        BaseAccessDialog dialog = new MarkSpamCompleteDialog();
        dialog.setArguments(createArgumentsWithListener(factory, undoProvider, listener));
        return dialog;
    }

    @Override
    protected void createEvent() {
        // The undo text comes from getSpamMessage, resolved with the dialog's context before the
        // event exists.
        runAccessEvent(new MarkSpamEvent(this, getUndoStringProvider().getSpamMessage(getContext()), getUndoPreparedListener()));
    }

    private static class MarkSpamEvent extends UndoableDialogAccessEvent<MarkSpamCompleteDialog> {
        private static final long serialVersionUID = -3272148085021006818L;

        protected MarkSpamEvent(MarkSpamCompleteDialog fragment, String undoMessage, UndoPreparedListener listener) {
            // The four-argument base constructor is used so that the spam sound goes with the
            // event.
            super(fragment, undoMessage, SoundEffect.spam(), listener);
        }

        @Override
        Undoable getUndoableAction(AccessCallBackHolder callbackHolder) throws AccessibilityException {
            // Every listener from getUndoListeners is merged into one
            // UndoPreparedCompositeListener; spam returns the Undoable handed back to the base
            // event.
            return ((Editor) getOwnerOrThrow().getEditorFactory().edit(getDataManagerOrThrow())
                .withCompleteListener(this)
                .withAccessCallBack(callbackHolder))
                .withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
                .spam();
        }
    }

}
