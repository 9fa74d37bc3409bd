/*
 * Builds a confirmation dialog for ending the sessions of one profile. When the user confirms, it
 * sends RESULT_OK back to the target fragment, with the profile name in the result intent.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.RepeatDialogFragment;

public class TerminateSessionsDialog extends RepeatDialogFragment {

	public static TerminateSessionsDialog newInstance(String profileName) {
		TerminateSessionsDialog f = new TerminateSessionsDialog();
		Bundle args = builder()
				.withTitle(R.string.terminate_sessions)
				.withMessage(R.string.terminate_sessions_message)
				.build();
		// The profile name is stored in the same arguments bundle as the title and message, so it
		// survives recreation and onConfirmed can read it back.
		args.putString("EXTRA_PROFILE", profileName);
		f.setArguments(args);
		return f;
	}

	@Override
	protected void onConfirmed(){
		if (getTargetFragment() != null){
			Intent data = new Intent();
			data.putExtra("EXTRA_PROFILE", getArguments().getString("EXTRA_PROFILE"));
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
	}

	@Override
	public boolean shouldShowCheckBox() {
		return false;
	}

}
