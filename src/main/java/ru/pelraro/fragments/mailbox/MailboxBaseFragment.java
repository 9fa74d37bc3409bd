package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ui.RequestCode;

public abstract class MailboxBaseFragment extends AbstractAccessFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attaches the delegate right after the framework's onCreate, so subclasses have it by the
		// time their own onCreate code runs.
		attachDelegate(this, savedInstanceState);
	}

	/**
	 * Starts an activity whose result comes back to onActivityResult with this request code.
	 */
	public void startForResult(Intent intent, RequestCode requestCode) {
		startActivityForResult(intent, requestCode.id());
	}
}
