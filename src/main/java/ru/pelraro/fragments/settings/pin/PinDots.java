package ru.pelraro.fragments.settings.pin;

import android.view.View;

/**
 * The row of dots that shows how many PIN digits are entered; a filled dot is an activated view.
 */
public class PinDots {
	private final View[] dots;
	private int filled;

	public PinDots(View root, int[] dotIds) {
		dots = new View[dotIds.length];
		for (int i = 0; i < dotIds.length; i++) {
			dots[i] = root.findViewById(dotIds[i]);
		}
	}

	public void fillNext() {
		setFilled(filled + 1);
	}

	public void clearLast() {
		setFilled(filled - 1);
	}

	/**
	 * Fills the first count dots and empties the rest; the count is kept within the dots there are.
	 */
	public void setFilled(int count) {
		filled = Math.max(0, Math.min(count, dots.length));
		for (int i = 0; i < dots.length; i++) {
			dots[i].setActivated(i < filled);
		}
	}
}
