/*
 * Builds a preference screen in code with a PIN checkbox, a lock timeout list, a fingerprint
 * checkbox (only when that permission is granted) and an archive checkbox. The PIN box and the
 * timeout list are not persistent: their listeners write through the PinStorage held by
 * CommonDataManager and return false, so what they show comes only from updateState, which reads
 * the stored PIN and timeout back. updateState runs on each resume and after each change made
 * here. The fingerprint and archive boxes persist their own booleans, which the static helpers
 * read from the default preferences.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.my.mail.R;

import ru.pelraro.PinValidationService;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * App protection settings: the PIN on/off, its lock timeout, unlocking by fingerprint and the
 * archive option. The static helpers tell the rest of the app what is switched on.
 */
public class ProtectionSettingsActivity extends BaseSettingsActivity {

    /**
     * Only identifies the PIN box; since the box is not persistent, nothing is saved under this
     * key and its checked state mirrors PinStorage.isPinSet.
     */
    static final String PREF_KEY_PIN = "app_protection_pin_enabled";
    /**
     * Identifies the timeout list only; the chosen name is saved by PinStorage under its own key,
     * which differs from this one.
     */
    static final String PREF_KEY_PIN_TIMEOUT = "app_protection_pin_timeout_choice";
    /**
     * The fingerprint box persists under this key, and isFingerprintEnabled reads the same key, so
     * the two must stay equal.
     */
    static final String PREF_KEY_FINGERPRINT = "app_protection_fingerprint";
    /**
     * Written by the archive box and read by isArchiveEnabled; renaming it drops every stored
     * choice.
     */
    static final String PREF_KEY_ARCHIVE = "app_protection_archive";

    private CheckBoxPreference mPinPreference;
    private ListPreference mTimeoutPreference;
    /**
     * Stays null when the fingerprint permission is missing, so every use must check for null.
     */
    private CheckBoxPreference mFingerprintPreference;

    public static boolean isPinEnabled(Context context) {
        // Whether a PIN counts as on depends only on a stored PIN, not on any checkbox value.
        return CommonDataManager.from(context).getPinStorage().isPinSet();
    }

    /**
     * Fingerprint unlock only stands in for a PIN, so it is off while no PIN is set.
     */
    public static boolean isFingerprintEnabled(Context context) {
        return isPinEnabled(context)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_FINGERPRINT, false);
    }

    public static boolean isArchiveEnabled(Context context) {
        // Off until the user ticks the archive box once.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_ARCHIVE, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        mPinPreference = new CheckBoxPreference(this);
        mPinPreference.setKey(PREF_KEY_PIN);
        // The box never stores its own value; PinChangeListener decides what happens.
        mPinPreference.setPersistent(false);
        mPinPreference.setTitle(R.string.pin_protection);
        mPinPreference.setOnPreferenceChangeListener(new PinChangeListener());
        screen.addPreference(mPinPreference);

        mTimeoutPreference = new ListPreference(this);
        mTimeoutPreference.setKey(PREF_KEY_PIN_TIMEOUT);
        mTimeoutPreference.setPersistent(false);
        mTimeoutPreference.setTitle(R.string.pin_lock_timeout);
        mTimeoutPreference.setDialogTitle(R.string.pin_lock_timeout);
        // Entries show each timeout's summary, while values hold the enum names, the same form
        // updateState passes to setValue, so the list can mark the current choice.
        PinValidationService.PinExpiredTimeout[] timeouts = PinValidationService.PinExpiredTimeout.values();
        CharSequence[] entries = new CharSequence[timeouts.length];
        CharSequence[] values = new CharSequence[timeouts.length];
        for (int i = 0; i < timeouts.length; i++) {
            entries[i] = timeouts[i].getSummary(this);
            values[i] = timeouts[i].name();
        }
        mTimeoutPreference.setEntries(entries);
        mTimeoutPreference.setEntryValues(values);
        mTimeoutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is one of the entry values, an enum name.
                getPinStorage().setTimeoutName((String) newValue);
                updateState();
                // False keeps the list from taking the value itself; updateState has already set
                // it from storage.
                return false;
            }
        });
        screen.addPreference(mTimeoutPreference);

        // Offered only where the app may use the fingerprint sensor.
        if (Permission.USE_FINGERPRINT.isGranted(this)) {
            // This box has no setPersistent(false), so a tick is stored under
            // PREF_KEY_FINGERPRINT.
            mFingerprintPreference = new CheckBoxPreference(this);
            mFingerprintPreference.setKey(PREF_KEY_FINGERPRINT);
            mFingerprintPreference.setTitle(R.string.pin_protection_and_finger);
            screen.addPreference(mFingerprintPreference);
        }

        // Also persistent, so isArchiveEnabled sees the stored tick.
        CheckBoxPreference archivePreference = new CheckBoxPreference(this);
        archivePreference.setKey(PREF_KEY_ARCHIVE);
        archivePreference.setTitle(R.string.archive);
        screen.addPreference(archivePreference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PIN may have been set on the PIN screen in the meantime.
        updateState();
    }

    private void updateState() {
        // Without a PIN, the timeout list and the fingerprint box are shown but disabled.
        boolean pinEnabled = isPinEnabled(this);
        mPinPreference.setChecked(pinEnabled);
        mTimeoutPreference.setEnabled(pinEnabled);
        // The timeout in effect, so the list and its summary agree with the stored choice.
        PinValidationService.PinExpiredTimeout timeout = PinValidationService.getPinTimeout(this);
        mTimeoutPreference.setValue(timeout.name());
        mTimeoutPreference.setSummary(timeout.getSummary(this));
        if (mFingerprintPreference != null) {
            mFingerprintPreference.setEnabled(pinEnabled);
        }
    }

    private PinStorage getPinStorage() {
        return CommonDataManager.from(this).getPinStorage();
    }

    /**
     * Switching on opens the PIN setup; the box follows the stored PIN when the screen resumes.
     * Switching off drops the PIN at once.
     */
    private class PinChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A checkbox reports its new state as a Boolean.
            if (Boolean.TRUE.equals(newValue)) {
                Intent intent = new Intent(ProtectionSettingsActivity.this, PinChangeActivity.class);
                intent.setAction("action_set_pin");
                intent.putExtra("pin_change_extra_key_title", R.string.pin_protection);
                startActivity(intent);
            } else {
                // Null means nothing replaces the PIN: the PIN, its provider name and its key are
                // all removed.
                getPinStorage().clearPin(null);
                updateState();
            }
            // False on both paths, so the box flips only through updateState.
            return false;
        }
    }
}
