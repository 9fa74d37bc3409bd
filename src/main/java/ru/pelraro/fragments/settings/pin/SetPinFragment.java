/*
 * One fragment class serves three steps, selected by its arguments: none for the first entry,
 * EXTRA_FIRST_PIN for the confirmation, and EXTRA_MISMATCH for a restart with an error title.
 * onPinEntered moves between the steps by switching to a new instance. On a match, SavePinEvent
 * asks the data manager to save the PIN, and onPinSaved unlocks PinValidationService and finishes
 * the activity.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.PinValidationService;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.utils.Locator;

/**
 * Sets a new PIN: it is entered, then entered again; when both match it is saved and the screen
 * closes with RESULT_OK. A mismatch starts over.
 */
public class SetPinFragment extends PinFragmentBase {

	/**
	 * Carries the PinCode from the first entry as a Serializable argument.
	 */
	private static final String EXTRA_FIRST_PIN = "extra_first_pin";
	/**
	 * Set only on a restart instance, which has no first PIN, so its next entry counts as a first
	 * entry again.
	 */
	private static final String EXTRA_MISMATCH = "extra_mismatch";

	/**
	 * The second step: the PIN entered first has to be repeated.
	 */
	static SetPinFragment newConfirmInstance(PinCode firstPin) {
		SetPinFragment fragment = new SetPinFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_FIRST_PIN, firstPin);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The mismatch flag is checked first; a restart instance carries nothing else.
		if (getArguments() != null && getArguments().getBoolean(EXTRA_MISMATCH)) {
			showTitleError(R.string.pin_not_match);
		} else {
			showTitle(getFirstPin() == null ? R.string.pin_enter_new : R.string.pin_repeat_new);
		}
	}

	@Override
	public String getFragmentTag() {
		// Each step gets its own tag.
		return getFirstPin() == null ? "set_pin_fragment" : "confirm_pin_fragment";
	}

	private PinCode getFirstPin() {
		return getArguments() == null ? null : (PinCode) getArguments().getSerializable(EXTRA_FIRST_PIN);
	}

	@Override
	public void onPinEntered(PinCode pin) {
		PinCode firstPin = getFirstPin();
		if (firstPin == null) {
			switchFragment(newConfirmInstance(pin));
		} else if (firstPin.equals(pin)) {
			runAccessEvent(new SavePinEvent(this, pin));
			// The progress stays visible until onPinSaved hides it.
			setProgressVisible(true);
		} else {
			SetPinFragment restart = new SetPinFragment();
			Bundle args = new Bundle();
			args.putBoolean(EXTRA_MISMATCH, true);
			restart.setArguments(args);
			switchFragment(restart);
		}
	}

	void onPinSaved() {
		setProgressVisible(false);
		// The save completes asynchronously, so the fragment may already be detached; the progress
		// is hidden before this check either way.
		if (!isAdded()) {
			return;
		}
		// The PIN just set counts as entered, so the app does not lock right away.
		Locator.from(getActivity()).locate(PinValidationService.class).unlock();
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	/**
	 * Holds the PIN to save and forwards completion to the fragment through getCallHandler.
	 */
	private static class SavePinEvent extends FragmentAccessEvent<SetPinFragment, DataManager.OnCompleteListener> {

		private static final long serialVersionUID = 6802457146320214871L;
		private final PinCode mPin;

		protected SavePinEvent(SetPinFragment fragment, PinCode pin) {
			super(fragment);
			mPin = pin;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// The event itself is passed to savePin as the completion target.
			getDataManagerOrThrow().savePin(mPin, this);
		}

		@NonNull
		@Override
		protected DataManager.OnCompleteListener getCallHandler(@NonNull final SetPinFragment fragment) {
			// onCompleted calls onPinSaved on the fragment given here.
			return new DataManager.OnCompleteListener() {
				@Override
				public void onCompleted() {
					fragment.onPinSaved();
				}
			};
		}
	}
}
