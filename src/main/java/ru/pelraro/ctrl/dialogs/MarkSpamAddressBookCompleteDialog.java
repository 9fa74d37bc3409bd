/*
 * Marks the EditorFactory's items as spam without an undo step, plays the spam sound and returns
 * the factory to the caller. createEvent starts a MarkSpamAbEvent, whose access builds an Editor
 * with the event as completion listener and calls spam. On completion the handler plays the sound
 * and builds the result intent. It then dismisses the dialog, detaches the event and sends
 * RESULT_OK with the intent.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.sound.SoundEffect;
import ru.pelraro.sound.SoundService;

public class MarkSpamAddressBookCompleteDialog extends EditorFactoryDialog {
	/**
	 * This factory is package-private, so only classes in this package create this dialog.
	 */
	static BaseAccessDialog newInstance(EditorFactory factory) {
		BaseAccessDialog dialog = new MarkSpamAddressBookCompleteDialog();
		dialog.setArguments(createArguments(factory));
		return dialog;
	}

	@Override
	protected void createEvent() {
		runAccessEvent(new MarkSpamAbEvent(this));
	}

	private void playSound() {
		SoundService.from(getContext())
				.play(SoundEffect.spam());
	}

	private static class MarkSpamAbEvent extends FragmentAccessEvent<MarkSpamAddressBookCompleteDialog, DataManager.OnCompleteListener> {
		private static final long serialVersionUID = 5286813588533230142L;

		MarkSpamAbEvent(MarkSpamAddressBookCompleteDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
			((Editor) getOwnerOrThrow().getEditorFactory().edit(getDataManagerOrThrow())
					.withCompleteListener(this)
					.withAccessCallBack(callbackHolder)).spam();
		}

		@Override
		public boolean onCancelled() {
			// The owner is typed only as a DialogFragment, since only dismissAllowingStateLoss is
			// needed; a null owner is skipped and true is still returned.
			DialogFragment fragment = getOwner();
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
			return true;
		}

		protected Intent getResultIntent() {
			Intent resultIntent = new Intent();
			// The caller gets the same EditorFactory back under "editor_factory", which tells it
			// which items were marked.
			resultIntent.putExtra("editor_factory", getOwnerOrThrow().getEditorFactory());
			return resultIntent;
		}

		@NonNull
		@Override
		protected DataManager.OnCompleteListener getCallHandler(@NonNull final MarkSpamAddressBookCompleteDialog dialog) {
			return new DataManager.OnCompleteListener() {
                @Override
                public void onCompleted() {
                    dialog.playSound();
                    // The intent is built first, from the owner's factory, before the dialog is
                    // dismissed and the event is detached.
                    Intent resultIntent = getResultIntent();
                    dialog.dismissAllowingStateLoss();
					// onDetach runs before sendResult, and the result goes through the captured
					// dialog reference rather than through the event's owner lookup.
					onDetach();
                    dialog.sendResult(Activity.RESULT_OK, resultIntent);
                }
            };
		}
	}
}
