package ru.pelraro.fragments.settings.pin;

/**
 * Result of comparing an entered PIN with the stored one.
 */
public enum CheckPinStatus {
	/** The PIN matches. */
	OK,
	/** The PIN does not match, or no PIN is set. */
	WRONG_PIN,
	/** The stored PIN could not be read (its key is lost or the data is damaged). */
	ERROR
}
