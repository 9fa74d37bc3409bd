/*
 * Full-screen PIN check that draws behind the status bar over a tinted background. On first create
 * it adds the overflow error fragment or ValidatePinFragment, based on the
 * "pin_lock_time_validate" key. A forgot-PIN button opens the base class's logout dialog, and
 * child fragments can hide that button through setActionsVisible.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.ui.ImageBackgroundTinter;

public class PinValidateActivity extends PinBaseActivity {
	private SnackbarUpdater snackbarUpdater;
	private View forgotPinButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupStatusBar();
		setContentView(R.layout.pin_validate);

		forgotPinButton = findViewById(R.id.forgot_pin_button);

		ImageView imageView = (ImageView) findViewById(R.id.picture_background);
		ImageBackgroundTinter.create(this, imageView, R.color.main_background_color).apply();

		setupForgotPinButton();

		snackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(R.id.coordinator_layout),
					LayoutInflater.from(getContext()), getContext());

		// Runs only on first create; after recreation the fragment manager restores the existing
		// fragment.
		if (savedInstanceState == null) {
			if (ValidatePinOverflowErrorFragment.isOverflowed(this, getLockTimeKey())){
				addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
			} else {
				addFragment(R.id.fragment_container, ValidatePinFragment.newInstance(this));
			}
		}
	}

	private void setupStatusBar() {
		// The layout flags let content extend under the status bar, which is then given the dark
		// colour.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.statusbar_dark));
	}

	@Override
	public void setActionsVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// it is hidden.
		forgotPinButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
	}

	private void setupForgotPinButton() {
		findViewById(R.id.forgot_pin_button).setOnClickListener(new ForgotPinClickListener());
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateOrientation();
	}

	/**
	 * Left empty, so the inherited behaviour of this method does not run on this screen.
	 */
	@Override
	protected void validatePinIfNeeded() {
	}

	@Override
	public boolean showSnackbar(SnackbarMessage message){
		snackbarUpdater.show(message);
		return true;
	}


	@Override
	public String getLockTimeKey() {
		// This key is distinct from PinChangeActivity's "pin_lock_time_change", so each screen
		// reads its own lock time.
		return "pin_lock_time_validate";
	}

	private class ForgotPinClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showForgotPinDialog();
		}
	}
}
