package ru.pelraro.fragments.settings.pin;

import android.view.View;

/**
 * The digit buttons of a PIN screen. Button i of the given ids enters digit i; once four digits
 * are entered the listener gets the PIN and further digits are ignored.
 */
public class PinKeypad {

	private static final int PIN_LENGTH = 4;

	private final StringBuilder enteredPin = new StringBuilder();
	private View.OnClickListener onDigitClickListener;
	private Listener listener;

	public PinKeypad(View root, int[] digitButtonIds) {
		for (int digit = 0; digit < digitButtonIds.length; digit++) {
			root.findViewById(digitButtonIds[digit]).setOnClickListener(new DigitClickListener(digit));
		}
	}

	/**
	 * Told after each accepted digit, before the listener gets a complete PIN.
	 */
	public void setOnDigitClickListener(View.OnClickListener onDigitClickListener) {
		this.onDigitClickListener = onDigitClickListener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public String getEnteredPin() {
		return enteredPin.toString();
	}

	public void setEnteredPin(String pin) {
		enteredPin.setLength(0);
		enteredPin.append(pin);
	}

	public void deleteLastDigit() {
		if (enteredPin.length() > 0) {
			enteredPin.deleteCharAt(enteredPin.length() - 1);
		}
	}

	private void onDigit(View v, int digit) {
		if (enteredPin.length() >= PIN_LENGTH) {
			return;
		}
		enteredPin.append(digit);
		if (onDigitClickListener != null) {
			onDigitClickListener.onClick(v);
		}
		if (enteredPin.length() == PIN_LENGTH && listener != null) {
			listener.onPinEntered(new PinCode(enteredPin.toString()));
		}
	}

	private class DigitClickListener implements View.OnClickListener {
		private final int digit;

		DigitClickListener(int digit) {
			this.digit = digit;
		}

		@Override
		public void onClick(View v) {
			onDigit(v, digit);
		}
	}

	public interface Listener {
		void onPinEntered(PinCode pin);
	}
}
