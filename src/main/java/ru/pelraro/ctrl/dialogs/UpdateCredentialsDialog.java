/*
 * Non-cancellable action list that asks the user to sign in again, disconnect or cancel for one
 * mailbox login. buildArguments passes all UpdateCredentialsActions plus a title formatted with
 * the login. fillResultIntent adds that login to whatever result the base dialog builds.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailboxProfile;

public class UpdateCredentialsDialog extends ActionListDialog {

	public static UpdateCredentialsDialog createInstance(Context context, MailboxProfile profile) {
		UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
		dialog.setArguments(buildArguments(context, profile));
		return dialog;
	}

	protected static Bundle buildArguments(Context context, MailboxProfile profile) {
		Bundle args = new Bundle();
		args.putSerializable("actions", UpdateCredentialsActions.values());
		args.putString("title_string", context.getString(R.string.update_credentials_dialog_title, profile.getLogin()));
		// Stored with putSerializable but read with getString in fillResultIntent; this works
		// because the stored value is a String.
		args.putSerializable("login", profile.getLogin());
		return args;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Both the back press and outside taps are disabled, so the user has to pick one of the
		// listed actions.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	protected void fillResultIntent(Intent intent, int resultCode) {
		super.fillResultIntent(intent, resultCode);
		Bundle args = getArguments();
		intent.putExtra("login", args.getString("login"));
	}

	public enum UpdateCredentialsActions implements ListAction {
		SIGN_IN(R.string.sign_in, R.string.tag_sign_in),
		DISCONNECT(R.string.update_credentials_dialog_disconnect, R.string.tag_disconnect),
		CANCEL(R.string.cancel, R.string.tag_cancel);

		int resId;
		int tagResId;

		UpdateCredentialsActions(int resourceId, int tagResId) {
			this.resId = resourceId;
			this.tagResId = tagResId;
		}

		@Override
		public String toString(Context cont) {
			return cont.getResources().getString(resId);
		}

		@Override
		public String getTag(Context cont) {
			return cont.getResources().getString(tagResId);
		}

		@Override
		public int getId() {
			// Ids follow declaration order, e.g. SIGN_IN 0, DISCONNECT 1 and CANCEL 2, so
			// reordering the constants changes the ids.
			return ordinal();
		}

		@Override
		public int getIconResId() {
			return 0;
		}

	}
}
