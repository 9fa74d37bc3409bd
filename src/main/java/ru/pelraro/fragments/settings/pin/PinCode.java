/*
 * Immutable, serializable value for a four-character PIN, built from a character list or a string.
 * Codes are compared by their text, so the same characters give equal codes and equal hashes.
 */
package ru.pelraro.fragments.settings.pin;

import java.io.Serializable;
import java.util.List;

public class PinCode implements Serializable {
	private final String pin;

	public PinCode(List<Character> pinList) {
		// Length is the only check; the characters need not be digits. A null list or string
		// throws NullPointerException at this point.
		if (pinList.size() != 4){
			throw new IllegalArgumentException("pin lenth != 4");
		}
		StringBuilder builder = new StringBuilder();
		for (Character character : pinList) {
			builder.append(character);
		}
		pin = builder.toString();
	}

	public PinCode(String sPin){
		if (sPin.length() != 4){
			throw new IllegalArgumentException("pin lenth != 4");
		}
		pin = sPin;
	}

	public String getPin(){
		return pin;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PinCode pinCode = (PinCode) o;

		return pin.equals(pinCode.pin);

	}

	@Override
	public int hashCode() {
		return pin.hashCode();
	}
}
