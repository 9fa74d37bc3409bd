/*
 * Marks the EditorFactory's items as not spam as an undoable action, behind a dialog. The factory,
 * the undo string provider and the UndoPreparedListener go into the arguments through
 * createArgumentsWithListener. createEvent takes the unspam text and the listener from them and
 * starts a MarkNoSpamEvent. That event supplies the Undoable through getUndoableAction by building
 * an Editor and calling unspam.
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
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkNoSpamCompleteDialog")
public class MarkNoSpamCompleteDialog extends UndoDialogFragment {
	private static final Log log = Log.getLog(MarkNoSpamCompleteDialog.class);

	public static BaseAccessDialog newInstance(EditorFactory factory, UndoStringProvider undoProvider, UndoPreparedListener listener) {
		BaseAccessDialog dialog = new MarkNoSpamCompleteDialog();
		dialog.setArguments(createArgumentsWithListener(factory, undoProvider, listener));
		return dialog;
	}


	@Override
	protected void createEvent() {
		// The undo text is resolved here with the dialog's context and handed to the event as a
		// plain string.
		runAccessEvent(new MarkNoSpamEvent(this, getUndoStringProvider().getUnspamMessage(getContext()), getUndoPreparedListener()));
	}

	private static class MarkNoSpamEvent extends UndoableDialogAccessEvent<MarkNoSpamCompleteDialog> {
		private static final long serialVersionUID = 79420433756377028L;

		protected MarkNoSpamEvent(MarkNoSpamCompleteDialog fragment, String undoMessage, UndoPreparedListener listener) {
			// This three-argument base constructor passes no sound effect.
			super(fragment, undoMessage, listener);
		}

		@Override
		Undoable getUndoableAction(AccessCallBackHolder callbackHolder) throws AccessibilityException {
			// Every listener from getUndoListeners is wrapped into one
			// UndoPreparedCompositeListener and set as the undo listener; unspam returns the
			// Undoable.
			return ((Editor) getOwnerOrThrow().getEditorFactory().edit(getDataManagerOrThrow())
				.withAccessCallBack(callbackHolder))
				.withCompleteListener(this)
				.withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
				.unspam();
		}
	}
}
