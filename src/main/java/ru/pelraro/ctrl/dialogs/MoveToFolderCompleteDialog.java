/*
 * Moves the EditorFactory's items to a folder without an undo step, with a dialog shown until the
 * move completes. newInstance stores the folder id under "extra_folder_id", and createEvent starts
 * a MoveToFolderEvent. Its access builds an Editor with itself as completion listener and calls
 * move. On completion the handler plays the move sound, dismisses the dialog and calls
 * onEventComplete; cancellation dismisses the dialog if it still exists.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.sound.SoundEffect;
import ru.pelraro.sound.SoundService;

public class MoveToFolderCompleteDialog extends EditorFactoryDialog {

	public static MoveToFolderCompleteDialog newInstance(@NonNull EditorFactory factory, long folderId) {
		Bundle arguments = createArguments(factory);
		arguments.putLong("extra_folder_id", folderId);
		MoveToFolderCompleteDialog dialog = new MoveToFolderCompleteDialog();
		dialog.setArguments(arguments);
		return dialog;
	}

	private long getFolderId() {
		// Bundle.getLong gives 0 if "extra_folder_id" was never stored.
		return getArguments().getLong("extra_folder_id");
	}

	@Override
	protected void createEvent() {
		runAccessEvent(new MoveToFolderEvent(this));
	}

	private static class MoveToFolderEvent extends FragmentAccessEvent<MoveToFolderCompleteDialog, DataManager.OnCompleteListener> {
		private static final long serialVersionUID = 7047625379900899878L;

		MoveToFolderEvent(MoveToFolderCompleteDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
			MoveToFolderCompleteDialog dialog = getOwnerOrThrow();
			// The editor returned by withCompleteListener offers move directly, so no cast is
			// needed here.
			dialog.getEditorFactory()
					.edit(getDataManagerOrThrow())
					.withCompleteListener(this)
					.move(dialog.getFolderId());
		}

		@Override
		public boolean onCancelled() {
			MoveToFolderCompleteDialog fragment = getOwner();
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
			// A missing owner is skipped, and cancellation still counts as handled.
			return true;
		}

		@NonNull
		@Override
		protected DataManager.OnCompleteListener getCallHandler(@NonNull final MoveToFolderCompleteDialog dialog) {
			return new DataManager.OnCompleteListener() {
				@Override
				public void onCompleted() {
					// The sound uses the dialog's context and plays before the dismissal.
					SoundService.from(dialog.getContext())
							.play(SoundEffect.move());
					dialog.dismissAllowingStateLoss();
					// onEventComplete follows the dismissal.
					onEventComplete();
				}
			};
		}
	}
}
