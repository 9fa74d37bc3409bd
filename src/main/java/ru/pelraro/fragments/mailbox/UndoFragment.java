/*
 * Shows undo snackbars for mailbox commands. handleUndoExtra finds a stored detachable by the id
 * in the intent's "extra_undo" extra and attaches this fragment to it as its UndoNotifier.
 * onUndoAvailable then shows a snackbar whose action calls undo and whose callback flushes the
 * undoable when the snackbar is dismissed. The hosting activity must implement SnackbarListener.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.UndoNotifier;
import ru.pelraro.mailbox.cmd.Undoable;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.sound.Sound;
import ru.pelraro.sound.SoundService;
import ru.pelraro.util.ObjectStorage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractUndoHandlerFragment", logLevel = Level.D)
public class UndoFragment extends MailboxBaseFragment implements UndoNotifier {

	private static final Log LOG = Log.getLog(UndoFragment.class);

	public void handleUndoExtra(Intent intent) {
		if (intent != null) {
			final String undoIndex = intent.getStringExtra("extra_undo");
			if (!TextUtils.isEmpty(undoIndex)) {
				// Text that is not a decimal integer throws NumberFormatException.
				int id = Integer.parseInt(undoIndex);
				Detachable<UndoNotifier> detachable = (Detachable<UndoNotifier>) ObjectStorage.from(getContext())
						.get(id);
				// An id with nothing in storage is ignored.
				if (detachable != null) {
					detachable.onAttach(this);
				}
			}
		}
	}

	@Override
	public void onUndoAvailable(final Undoable undoable, String title, final Sound finishSound) {
		final View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				undoable.undo();
			}
		};

		SnackbarMessage message = new SnackbarMessage()
				.setDuration((int) BaseSettingsActivity.getUndoDuration(getContext()))
				.setText(title)
				.setAction(getString(R.string.undo_button), listener)
				.setCallback(new UndoCallback(undoable));
		((SnackbarListener) getActivity()).showSnackbar(message);
		if (finishSound != null) {
			// A given finish sound plays as soon as the snackbar is requested.
			SoundService.from(getContext()).play(finishSound);
		}
	}

	@Override
	public void onUndoHidden() {
	}

	private static class UndoCallback implements SnackbarListener.SnackBarCallback {

		private final Undoable undoAction;

		private UndoCallback(Undoable undoAction) {
			this.undoAction = undoAction;
		}

		@Override
		public void onDismissed() {
			UndoFragment.LOG.d("onDismissed()");
			undoAction.flush();
		}

		@Override
		public void onShown() {
			UndoFragment.LOG.d("onShown()");
		}
	}
}
