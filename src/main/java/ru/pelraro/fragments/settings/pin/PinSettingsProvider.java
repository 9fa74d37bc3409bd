package ru.pelraro.fragments.settings.pin;

/**
 * Settings that differ between the PIN hosts.
 */
public interface PinSettingsProvider {

	/**
	 * Preference key of the lockout time after too many wrong PINs; each host keeps its own.
	 */
	String getLockTimeKey();
}
