package ru.pelraro.fragments.settings.pin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Whether the device can unlock the app by fingerprint.
 */
public final class FingerprintHelper {

	private FingerprintHelper() {
	}

	/**
	 * A sensor is present and at least one finger is enrolled; the caller checks the permission
	 * first.
	 */
	@SuppressWarnings({"MissingPermission", "deprecation"})
	public static boolean isFingerprintAvailable(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
			return false;
		}
		FingerprintManager manager = context.getSystemService(FingerprintManager.class);
		try {
			return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
		} catch (SecurityException e) {
			return false;
		}
	}
}
