/*
 * Checks PinStorage against the app's default shared preferences under Robolectric: a PIN given to
 * clearPin is kept in a non-plain form and checks only against itself, a null call turns checking
 * off, and a garbled stored value yields ERROR.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinStorageTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test method, so each test gets its own PinStorage
     * over mApp.
     */
    private final PinStorage mStorage = new PinStorage(mApp);

    @Test
    public void savedPinIsStoredEncryptedAndMatchesOnlyItself() {
        // Passing a code to clearPin stores it as the PIN; every assertion below relies on that.
        mStorage.clearPin(new PinCode("1234"));

        assertTrue(mStorage.isPinSet());
        assertNotEquals("1234", prefs().getString(PinStorage.PREF_PIN, null));
        assertEquals(CheckPinStatus.OK, mStorage.checkPin(new PinCode("1234")));
        assertEquals(CheckPinStatus.WRONG_PIN, mStorage.checkPin(new PinCode("4321")));
        // A new storage object reads the same PIN back.
        assertEquals(CheckPinStatus.OK, new PinStorage(mApp).checkPin(new PinCode("1234")));
    }

    @Test
    public void clearingWithoutNewPinSwitchesProtectionOff() {
        mStorage.clearPin(new PinCode("1234"));
        mStorage.clearPin(null);

        assertFalse(mStorage.isPinSet());
        // With no PIN stored, even the previously set code is WRONG_PIN, not OK.
        assertEquals(CheckPinStatus.WRONG_PIN, mStorage.checkPin(new PinCode("1234")));
    }

    @Test
    public void unreadableStoredPinIsAnError() {
        mStorage.clearPin(new PinCode("1234"));
        // commit writes synchronously, so checkPin reads the garbled value at once.
        prefs().edit().putString(PinStorage.PREF_PIN, "not a cipher text").commit();

        assertEquals(CheckPinStatus.ERROR, mStorage.checkPin(new PinCode("1234")));
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }
}
