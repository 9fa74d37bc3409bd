package ru.pelraro.registration.ui;

/**
 * Told by a phone editor when the entered number becomes long enough to be valid, or stops being so.
 */
public interface PhoneTextLengthChanged {

    void onPhoneValidationChanged(boolean valid);
}
