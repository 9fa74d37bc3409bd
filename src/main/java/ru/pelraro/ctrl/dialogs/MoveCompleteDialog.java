/*
 * Moves the EditorFactory's mails or threads to a folder as an undoable action and returns the
 * move details to the caller. newInstance adds the destination folder id to the listener
 * arguments. createEvent derives the undo text and an optional sound from that id and starts a
 * MoveMailsEvent. That event calls the base access, registers itself in ObjectStorage for a later
 * undo, and posts RESULT_OK with an intent. The intent holds the factory, the destination, the
 * first item id and the undo id. handle and onComplete are overridden with empty bodies.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedCompositeListener;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.sound.Sound;
import ru.pelraro.sound.SoundEffect;
import ru.pelraro.util.ObjectStorage;

public class MoveCompleteDialog extends UndoDialogFragment {

    public static BaseAccessDialog newInstance(long folderId, EditorFactory factory, UndoStringProvider undoProvider, UndoPreparedListener listener) {
        BaseAccessDialog dialog = new MoveCompleteDialog();
        final Bundle arguments = createArgumentsWithListener(factory, undoProvider, listener);
        arguments.putLong("folder_id", folderId);
        dialog.setArguments(arguments);
        return dialog;
    }

	protected long getFolderId() {
		// Bundle.getLong gives 0 if "folder_id" was never stored.
		return getArguments().getLong("folder_id");
	}

    @Override
    protected void createEvent() {
        // The undo message, the sound and the listener are fixed when the event is created; the
        // message may need a DataManager lookup of the folder name.
        runAccessEvent(new MoveMailsEvent(this, getUndoMessage(getUndoStringProvider(), getDataManager(), getFolderId()), getFolderSound(), getUndoPreparedListener()));
    }

    protected Sound getFolderSound() {
        // For example, id 500002 or -1 gives SoundEffect.move(), while an id such as 42 gives
        // null, so the event plays no sound.
        final long id = getFolderId();
        // 500002 is the trash folder, -1 means deletion
        return id == 500002L || id == -1 ? SoundEffect.move() : null;
    }

	protected String getUndoMessage(UndoStringProvider provider, DataManager manager, long folderId) {
		// The checks run in order; only an id that matches none of the three special ids reaches
		// the folder lookup.
		if (folderId == -1) {
			return provider.getDeletedMessages(getContext());
		}
		// archive folder
		if (folderId == 500009L) {
			return provider.getArchiveMessage(getContext());
		}
		// trash folder
		if (folderId == 500002L) {
			return provider.getMoveToTrashMessage(getContext());
		}

		// If no folder is found, the name stays null and the provider receives null. For example,
		// a folder 42 named "Work" yields getMoveToFolderMessage(context, "Work").
		final MailBoxFolder mailBoxFolder = manager.getFolder(new AccessCallBackHolder(null, null), folderId);
		final String name = mailBoxFolder != null ? mailBoxFolder.getName() : null;
		return provider.getMoveToFolderMessage(getContext(), name);
	}

	private static class MoveMailsEvent extends UndoableDialogAccessEvent<MoveCompleteDialog> {
        private static final long serialVersionUID = 7710123174357416531L;

        protected MoveMailsEvent(MoveCompleteDialog fragment, String undoMessage, Sound sound, UndoPreparedListener listener) {
            super(fragment, undoMessage, sound, listener);
        }

		/**
		 * Registers this event in ObjectStorage and hands the undo id to the caller as a string
		 * under "extra_undo".
		 */
		@Override
		public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
			// The base access runs first, so the move starts before the event is registered and
			// the result is built.
			super.access(callbackHolder);
			// The returned int is the key under which this event is stored; it travels as a
			// decimal string, so 17 becomes "17".
			final int undoId = ObjectStorage.from(getAppContextOrThrow()).register(this);
			final Intent resultIntent = getResultIntent();
			resultIntent.putExtra("extra_undo", String.valueOf(undoId));
			// The owner is captured now, so both posted runnables act on this instance directly.
			final MoveCompleteDialog fragment = getOwnerOrThrow();
			// Откладываем отправку результата в следующий цикл очереди сообщений
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					fragment.dismissAllowingStateLoss();
					// The result goes after the dismissal has run, so the dialog's end, which
					// detaches its events, leaves this one with the list whenever the undo comes.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							// The event detaches itself before the result is sent through the
							// captured fragment.
							onDetach();
							fragment.sendResult(Activity.RESULT_OK, resultIntent);
						}
					});
				}
			});
		}

		@Override
        Undoable getUndoableAction(AccessCallBackHolder callbackHolder) throws AccessibilityException {
            // The destination is the same folder id that chose the sound and the undo message.
            MoveCompleteDialog fragment = getOwnerOrThrow();
            return ((Editor) fragment.getEditorFactory().edit(getDataManagerOrThrow())
                .withAccessCallBack(callbackHolder))
                .withCompleteListener(this)
                .withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
                .move(fragment.getFolderId());
        }

        @Override
		protected Intent getResultIntent() {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("editor_factory", getOwnerOrThrow().getEditorFactory())
					.putExtra("destination_folder_id", getOwnerOrThrow().getFolderId());
			// Mail ids take priority and thread ids are the fallback. For example, mails [] and
			// threads ["t1","t2"] give "t1"; if both are empty, the extra is left out.
			List<String> targetIds = getOwnerOrThrow().getEditorFactory().getMailsIds();
			if (targetIds.isEmpty()) {
				targetIds = getOwnerOrThrow().getEditorFactory().getThreadsIds();
			}
			if (!targetIds.isEmpty()) {
				resultIntent.putExtra("extra_msg_id_from_complete", targetIds.get(0));
			}
			return resultIntent;
		}

        @Override
        public boolean onCancelled() {
            // Cancellation is reported as handled without dismissing the dialog here.
            return true;
        }

        @Override
        public void handle(DataManager.Call<DataManager.OnCompleteListener> event) {
        }

        @Override
        protected void onComplete(@NonNull MoveCompleteDialog owner) {
        }
    }

}
