package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.my.mail.R;

/**
 * Shown instead of the keypad after too many wrong PINs; digits are ignored until the lock time
 * (kept per host under its lock time key) has passed, then the keypad comes back.
 */
public class ValidatePinOverflowErrorFragment extends PinFragmentBase {

	static final long LOCK_DURATION = 30 * 1000L;

	public static ValidatePinOverflowErrorFragment newInstance() {
		return new ValidatePinOverflowErrorFragment();
	}

	public static boolean isOverflowed(Context context, String lockTimeKey) {
		return getLockEnd(context, lockTimeKey) > System.currentTimeMillis();
	}

	/**
	 * Starts the lock of that host now.
	 */
	static void lock(Context context, String lockTimeKey) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(lockTimeKey, System.currentTimeMillis() + LOCK_DURATION)
				.apply();
	}

	private static long getLockEnd(Context context, String lockTimeKey) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(lockTimeKey, 0L);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showTitleError(R.string.pin_attempts_exceeded);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getValidationListener() != null) {
			getValidationListener().setActionsVisible(false);
		}
		long remaining = getLockEnd(getActivity(), getLockTimeKey()) - System.currentTimeMillis();
		getView().postDelayed(mUnlockRunnable, Math.max(0L, remaining));
	}

	@Override
	public void onStop() {
		getView().removeCallbacks(mUnlockRunnable);
		super.onStop();
	}

	@Override
	public String getFragmentTag() {
		return "validate_pin_overflow_fragment";
	}

	@Override
	public void onPinEntered(PinCode pin) {
		// no checks while locked
	}

	private final Runnable mUnlockRunnable = new Runnable() {
		@Override
		public void run() {
			if (isAdded()) {
				switchFragment(ValidatePinFragment.newInstance(getActivity()));
			}
		}
	};
}
