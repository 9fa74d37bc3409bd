package ru.pelraro.fragments.settings.pin;

/**
 * Replaces the PIN fragment shown by the host, e.g. when one step of the PIN setup leads to the next.
 */
public interface FragmentSwitcher {

	void showFragment(PinFragmentBase fragment);
}
