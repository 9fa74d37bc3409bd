/*
 * Settings row for PIN protection. Its title mentions fingerprint only when the permission is
 * granted and fingerprint is available. A click opens PinChangeActivity to validate the PIN when
 * PIN is on, with the result going to the host activity under VALIDATE_PIN_BEFORE_ENTER_SETTINGS;
 * otherwise it opens ProtectionSettingsActivity directly.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PinProtectionPreference extends Preference {

	public PinProtectionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PinProtectionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinProtectionPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onBindView(View view) {
		// The title is recomputed on every bind, so a change in permission or fingerprint
		// availability shows the next time the row is drawn.
		setTitle(getTitleRes(getContext()));
		super.onBindView(view);
	}

	public static int getTitleRes(Context context) {
		if (Permission.USE_FINGERPRINT.isGranted(context)
				&& FingerprintHelper.isFingerprintAvailable(context)) {
			return R.string.pin_protection_and_finger;
		} else {
			return R.string.pin_protection;
		}
	}

	@Override
	protected void onClick() {
		if (ProtectionSettingsActivity.isPinEnabled(getContext())) {
			openPinChange();
		} else {
			openProtectionSettings();
		}
	}

	private void openProtectionSettings() {
		// The context is cast to Activity, so this preference has to be hosted in an activity
		// context.
		Intent intent = new Intent(getContext(), ProtectionSettingsActivity.class);
		((Activity)getContext()).startActivity(intent);
	}

	private void openPinChange() {
		Intent intent = new Intent((Activity)getContext(), PinChangeActivity.class);
		intent.setAction("action_validate_pin");
		// Passes the plain pin_protection title even when the row shows the fingerprint variant.
		intent.putExtra("pin_change_extra_key_title", R.string.pin_protection);
		((Activity)getContext()).startActivityForResult(intent, RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id());
	}
}
