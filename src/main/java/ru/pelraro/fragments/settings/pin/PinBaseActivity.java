/*
 * Shared base for the PIN screens. It forces portrait unless a resource flag allows rotation, and
 * it places PIN fragments in the fragment container. It also runs the forgot-PIN flow, where
 * confirming the logout dialog finishes the activity with a dedicated result code.
 */
package ru.pelraro.fragments.settings.pin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

public abstract class PinBaseActivity extends BaseMailActivity implements ResultReceiverDialog.DialogResultReceiver, SnackbarListener, AuthInfo, FragmentSwitcher, PinSettingsProvider {

	@Override
	public void updateOrientation() {
		// When the flag is false, the base orientation rule is skipped entirely and portrait is
		// forced.
		if (!isRotationEnabled()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			super.updateOrientation();
		}
	}

	private boolean isRotationEnabled() {
		return getResources().getBoolean(R.bool.enable_pin_settings_rotation);
	}


	@Override
	public void showFragment(PinFragmentBase fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replace removes whatever fragment is in the container, and the new fragment is
        // registered under its own tag.
        transaction.replace(R.id.fragment_container, fragment, fragment.getFragmentTag());
        transaction.commit();
	}

	protected void addFragment(int containerId, PinFragmentBase fragment){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Unlike showFragment, this adds without removing anything and without a transition. The
		// subclasses call it only when savedInstanceState is null, to place the first fragment.
		transaction.add(containerId, fragment, fragment.getFragmentTag());
		transaction.commit();
	}

	@Override
	public void showForgotPinDialog() {
		ConfirmDialog dialog = ConfirmDialog.newInstance(R.string.forgot_pin_dialog_title, R.string.forgot_pin_dialog_message, R.string.logout, R.string.cancel);
		dialog.setRequestCode(RequestCode.EXIT_ALL);

		// commitAllowingStateLoss keeps the call from throwing if it runs after the activity's
		// state has been saved.
		getSupportFragmentManager().beginTransaction().add(dialog, "exit_all_dialog_tag").commitAllowingStateLoss();
	}

	@Override
	public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
		// Only a confirmed EXIT_ALL dialog ends the activity. Cancelling, or any other request
		// code, changes nothing.
		if ((requestCode == RequestCode.EXIT_ALL) && (resultCode == RESULT_OK)) {
			finishWithResult();
		}
	}

	private void finishWithResult() {
		// The result code 7629 differs from RESULT_OK, which PinFragmentBase sets after a
		// successful check, so a caller can tell the two exits apart.
		setResult(7629);
		finish();
	}

	/**
	 * Does nothing here; PinValidateActivity overrides it to show or hide its forgot-PIN button.
	 */
	@Override
	public void setActionsVisible(boolean visible) {
	}
}
