/*
 * Runs a MarkOperation over the items described by an EditorFactory, with this dialog shown until
 * the operation completes. newInstance stores the factory and the operation in the arguments, and
 * createEvent starts a MarkEvent. Its access builds an Editor with the event as completion
 * listener and the access callback attached, then calls mark. The completion handler dismisses the
 * dialog and then calls onEventComplete; cancellation only dismisses it.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

public class MarkCompleteDialog extends EditorFactoryDialog {

	public static MarkCompleteDialog newInstance(@NonNull EditorFactory factory, MarkOperation operation) {
		MarkCompleteDialog dialog = new MarkCompleteDialog();
		Bundle arguments = createArguments(factory);
		// This key must match the one getOperation reads back.
		arguments.putSerializable("extra_operation", operation);
		dialog.setArguments(arguments);
		return dialog;
	}

	private MarkOperation getOperation() {
		return (MarkOperation) getArguments().getSerializable("extra_operation");
	}

	@Override
	protected void createEvent() {
		runAccessEvent(new MarkEvent(this));
	}

	private static class MarkEvent extends FragmentAccessEvent<MarkCompleteDialog, DataManager.OnCompleteListener> {
		private static final long serialVersionUID = -2750844330886274326L;

		protected MarkEvent(MarkCompleteDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
			// The builder chain sets this event as completion listener and passes the access
			// callback; the cast to Editor is what gives access to mark.
			MarkCompleteDialog dialog = getOwnerOrThrow();
			((Editor) dialog.getEditorFactory().edit(getDataManagerOrThrow()).withCompleteListener(this)
					.withAccessCallBack(callbackHolder)).mark(dialog.getOperation());
		}

		@Override
		public boolean onCancelled() {
			MarkCompleteDialog fragment = getOwner();
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
			// Cancellation counts as handled whether or not a dialog was still there.
			return true;
		}

		@NonNull
		@Override
		protected DataManager.OnCompleteListener getCallHandler(@NonNull final MarkCompleteDialog dialog) {
			return new DataManager.OnCompleteListener() {
				@Override
				public void onCompleted() {
					// Dismissal comes before onEventComplete.
					dialog.dismissAllowingStateLoss();
					onEventComplete();
				}
			};
		}
	}
}
