/*
 * Each entry goes to the base class check, and onCheckPinCompleted handles the result. A
 * wrong-attempt counter sits in the default preferences under the host's lock time key with
 * "_attempts" appended. OK clears the counter and validates. Any other status, ERROR included,
 * raises the counter: on reaching MAX_ATTEMPTS it clears the counter, locks the host and shows the
 * overflow screen, and otherwise it stores the count and shows a fresh instance.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.my.mail.R;

/**
 * Asks for the PIN. A wrong PIN counts an attempt (kept per host, so leaving the screen does not
 * reset it); after MAX_ATTEMPTS the host is locked for a while.
 */
public class ValidatePinFragment extends PinFragmentBase {

	/**
	 * The fifth wrong PIN locks, so only the counts 1 to 4 are ever stored.
	 */
	static final int MAX_ATTEMPTS = 5;
	private static final String ATTEMPTS_SUFFIX = "_attempts";

	public static ValidatePinFragment newInstance(Context context) {
		ValidatePinFragment fragment = new ValidatePinFragment();
		Bundle args = new Bundle();
		// The fingerprint choice is read once, when the instance is made.
		args.putBoolean("extra_fingerprint", ProtectionSettingsActivity.isFingerprintEnabled(context));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showTitle(getArguments() != null && getArguments().getBoolean("extra_fingerprint")
				? R.string.pin_protection_and_finger
				: R.string.pin_enter);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getValidationListener() != null) {
			// Shows again the actions that the overflow screen hides.
			getValidationListener().setActionsVisible(true);
		}
	}

	@Override
	public String getFragmentTag() {
		return "validate_pin_fragment";
	}

	@Override
	public void onPinEntered(PinCode pin) {
		startPinCheck(pin);
	}

	@Override
	protected void onCheckPinCompleted(CheckPinStatus status) {
		super.onCheckPinCompleted(status);
		// The check completes asynchronously and the fragment may have left in the meantime.
		if (!isAdded()) {
			return;
		}
		String attemptsKey = getLockTimeKey() + ATTEMPTS_SUFFIX;
		if (status == CheckPinStatus.OK) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(attemptsKey).apply();
			onPinValidated();
			return;
		}
		onPinValidationFailed();
		// For example, a stored 4 plus 1 gives 5, which reaches MAX_ATTEMPTS; the counter is
		// cleared, so after the lock five new tries follow.
		int attempts = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(attemptsKey, 0) + 1;
		if (attempts >= MAX_ATTEMPTS) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(attemptsKey).apply();
			ValidatePinOverflowErrorFragment.lock(getActivity(), getLockTimeKey());
			switchFragment(ValidatePinOverflowErrorFragment.newInstance());
		} else {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(attemptsKey, attempts).apply();
			// a fresh keypad for the next try
			switchFragment(newInstance(getActivity()));
		}
	}
}
