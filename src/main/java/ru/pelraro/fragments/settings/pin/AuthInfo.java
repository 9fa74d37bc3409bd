package ru.pelraro.fragments.settings.pin;

/**
 * The host of the PIN screens, told by the PIN fragments about the user's validation actions.
 */
public interface AuthInfo {

	/**
	 * Offers the "forgot PIN" way out, which logs out of all accounts.
	 */
	void showForgotPinDialog();

	/**
	 * Shows or hides the host's own actions (e.g. "forgot PIN") while the keypad is usable.
	 */
	void setActionsVisible(boolean visible);
}
