package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

public abstract class MailboxBaseFragment extends AbstractAccessFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attaches the delegate right after the framework's onCreate, so subclasses have it by the
		// time their own onCreate code runs.
		attachDelegate(this, savedInstanceState);
	}
}
