package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.support.annotation.Nullable;

import javax.crypto.SecretKey;

/**
 * Source of the secret key the stored PIN is encrypted with.
 */
public interface KeyProvider {

	/**
	 * The key kept under the alias, or null when it cannot be obtained.
	 */
	@Nullable
	SecretKey getSecretKey(String alias, Context context);

	/**
	 * Drops the key kept under the alias.
	 */
	void remove(String alias);
}
