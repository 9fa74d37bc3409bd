/*
 * Hosts a PIN screen chosen by the intent action. "action_set_pin" adds SetPinFragment.
 * "action_validate_pin" adds either the overflow error fragment, after showing a snackbar, or
 * ValidatePinFragment, depending on ValidatePinOverflowErrorFragment.isOverflowed for this
 * activity's lock-time key. A successful VALIDATE_PIN result finishes the activity, and snackbars
 * are shown in the coordinator layout.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.utils.BackClickListener;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;

public class PinChangeActivity extends PinBaseActivity {

    private SnackbarUpdater snackbarUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pin_change);

        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new BackClickListener(this));
        // -100 means the title extra is missing, in which case the toolbar keeps its layout title.
        // PinProtectionPreference passes R.string.pin_protection here.
        int titleRes = getIntent().getIntExtra("pin_change_extra_key_title", -100);
        if (titleRes != -100) {
            toolbar.setTitle(getString(titleRes));
        }

        snackbarUpdater = new SnackbarUpdater((ViewGroup)findViewById(R.id.coordinator_layout), LayoutInflater.from(getContext()), getContext());

        // On recreation the fragment manager restores the earlier fragment, so a fragment is added
        // only on the first create; adding again would stack two fragments in the container.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // Any other action, or no action at all, leaves the container empty.
            if ("action_set_pin".equals(action)) {
                addFragment(R.id.fragment_container, new SetPinFragment());
            } else if ("action_validate_pin".equals(action)){
				if (ValidatePinOverflowErrorFragment.isOverflowed(this, getLockTimeKey())) {
					SnackbarFactory.from(getContext()).builder().show();
					addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
				} else {
					addFragment(R.id.fragment_container, ValidatePinFragment.newInstance(this));
				}
            }
        }
	}

	@Override
	public boolean showSnackbar(SnackbarMessage message){
		snackbarUpdater.show(message);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Orientation is re-checked on every start, not only at creation.
		updateOrientation();
	}

	@Override
	protected void onRequestResult(RequestCode requestCode, int resultCode, Intent intent) {
		// Other request codes, and results other than OK, go to the base handling.
		if ((requestCode == RequestCode.VALIDATE_PIN) && (resultCode == RESULT_OK)) {
			finish();
		} else {
			super.onRequestResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public String getLockTimeKey() {
		// This key is distinct from PinValidateActivity's "pin_lock_time_validate", so the two
		// screens read separate lock times.
		return "pin_lock_time_change";
	}
}
