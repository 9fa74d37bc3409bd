package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import ru.pelraro.util.log.Log;

/**
 * Keeps the protection PIN, encrypted with a key of a {@link KeyStore} provider, and the lock
 * timeout in the default preferences.
 */
public class PinStorage {

	private static final Log LOG = Log.getLog(PinStorage.class);

	static final String PREF_PIN = "app_protection_pin";
	static final String PREF_PIN_KEY_PROVIDER = "app_protection_pin_key_provider";
	static final String PREF_TIMEOUT = "app_protection_pin_timeout";
	private static final String KEY_ALIAS = "app_protection_pin_key";
	private static final String CIPHER = "DES/ECB/PKCS5Padding";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final Context mContext;

	public PinStorage(Context context) {
		mContext = context.getApplicationContext();
	}

	public synchronized boolean isPinSet() {
		return getPrefs().contains(PREF_PIN);
	}

	/**
	 * Without a stored PIN any PIN is wrong; a stored PIN that can't be decrypted gives ERROR.
	 */
	public synchronized CheckPinStatus checkPin(PinCode pin) {
		String stored = getPrefs().getString(PREF_PIN, null);
		if (stored == null) {
			return CheckPinStatus.WRONG_PIN;
		}
		String storedPin = decrypt(stored, getKeyProvider());
		if (storedPin == null) {
			return CheckPinStatus.ERROR;
		}
		return storedPin.equals(pin.getPin()) ? CheckPinStatus.OK : CheckPinStatus.WRONG_PIN;
	}

	/**
	 * Drops the stored PIN and its key; a non-null newPin is stored in its place. The keystore key
	 * is tried first, the legacy key when the keystore gives none.
	 */
	public synchronized void clearPin(@Nullable PinCode newPin) {
		getKeyProvider().remove(KEY_ALIAS);
		SharedPreferences.Editor editor = getPrefs().edit()
				.remove(PREF_PIN)
				.remove(PREF_PIN_KEY_PROVIDER);
		if (newPin != null) {
			boolean stored = false;
			for (KeyStore provider : KeyStore.values()) {
				String encrypted = encrypt(newPin.getPin(), provider);
				if (encrypted != null) {
					editor.putString(PREF_PIN, encrypted).putString(PREF_PIN_KEY_PROVIDER, provider.name());
					stored = true;
					break;
				}
			}
			if (!stored) {
				LOG.e("PIN not saved: no key available");
			}
		}
		editor.commit();
	}

	/**
	 * Name of the chosen PinValidationService.PinExpiredTimeout, or null when none was chosen.
	 */
	@Nullable
	public String getTimeoutName() {
		return getPrefs().getString(PREF_TIMEOUT, null);
	}

	public void setTimeoutName(String timeoutName) {
		getPrefs().edit().putString(PREF_TIMEOUT, timeoutName).apply();
	}

	/**
	 * The provider the PIN was stored with; a PIN stored without one used the legacy key.
	 */
	private KeyStore getKeyProvider() {
		String name = getPrefs().getString(PREF_PIN_KEY_PROVIDER, null);
		return name == null ? KeyStore.LEGACY : KeyStore.valueOf(name);
	}

	@Nullable
	private String encrypt(String pin, KeyProvider provider) {
		SecretKey key = provider.getSecretKey(KEY_ALIAS, mContext);
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(pin.getBytes(UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			LOG.e("encrypt ", e);
			return null;
		}
	}

	@Nullable
	private String decrypt(String data, KeyProvider provider) {
		SecretKey key = provider.getSecretKey(KEY_ALIAS, mContext);
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LOG.e("decrypt ", e);
			return null;
		}
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
}
