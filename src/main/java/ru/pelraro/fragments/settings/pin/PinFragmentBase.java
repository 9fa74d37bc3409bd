/*
 * Base for PIN entry fragments. It inflates a four-dot indicator and a ten-button keypad, keeps
 * the typed digits across recreation, and finds three host interfaces on attach. Subclasses pass a
 * full PinCode to startPinCheck, which runs a data-manager check and shows a progress view only if
 * the check takes longer than 300 ms. The status comes back to onCheckPinCompleted. Helpers switch
 * fragments and set titles and errors, and on validation they either finish the activity or show
 * an error snackbar, alongside an analytics event.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.PinValidationService;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.translations.TranslationUtils;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ActivityLocator;
import ru.pelraro.utils.Locator;

public abstract class PinFragmentBase extends MailboxBaseFragment implements PinKeypad.Listener {
	private PinDots pinDots;
	private PinKeypad keypad;
	private TextView title;
	private TextView titleError;
	private TextView error;
	private View progress;

	/**
	 * The handler uses the looper of the thread that creates the fragment, so the delayed progress
	 * runnable runs on that same thread.
	 */
	private final Handler handler = new Handler();

	private AuthInfo validationListener;
	private FragmentSwitcher fragmentSwitcher;
	private PinSettingsProvider settingsProvider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pin_change_fragment, container, false);

		// The four dot ids match the four characters that PinCode requires.
		pinDots = new PinDots(view, new int[]{
                R.id.pin_dot1,
                R.id.pin_dot2,
                R.id.pin_dot3,
                R.id.pin_dot4
        });

		keypad = new PinKeypad(view, new int[] {
		        R.id.button0,
                R.id.button1,
                R.id.button2,
                R.id.button3,
                R.id.button4,
                R.id.button5,
                R.id.button6,
                R.id.button7,
                R.id.button8,
                R.id.button9
        });

		// Each digit press fills one more dot. The digits themselves are held by the keypad, which
		// getEnteredPin reads.
		keypad.setOnDigitClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinDots.fillNext();
			}
		});
		view.findViewById(R.id.delete_button).setOnClickListener(new DeleteClickListener());

		keypad.setListener(this);

		title = (TextView) view.findViewById(R.id.title);
		error = (TextView) view.findViewById(R.id.error);
		titleError = (TextView) view.findViewById(R.id.title_error);
		progress = view.findViewById(R.id.progress);

		// After recreation the saved digits are put back into the keypad and the same number of
		// dots is filled; for example, "12" restores two filled dots.
		if (savedInstanceState != null) {
			String pinCode = savedInstanceState.getString("extra_entered_pin_code");
			if (!TextUtils.isEmpty(pinCode)) {
				keypad.setEnteredPin(pinCode);
				pinDots.setFilled(pinCode.length());

			}
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// These references are set on attach and cleared on detach. Callers must expect null
		// outside that window, and switchFragment checks for it.
		fragmentSwitcher = ActivityLocator.locate(activity, FragmentSwitcher.class);
		settingsProvider = ActivityLocator.locate(activity, PinSettingsProvider.class);
		validationListener = ActivityLocator.locate(activity, AuthInfo.class);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentSwitcher = null;
		settingsProvider = null;
		validationListener = null;
	}

	@Override
	public void onStop() {
		// Cancelling the pending show on stop keeps the progress view from appearing while the
		// fragment is off screen.
		hideProgress();
		super.onStop();
	}

	public abstract String getFragmentTag();

	public AuthInfo getValidationListener() {
		return validationListener;
	}

	/**
	 * Needs the fragment to be attached, because settingsProvider is null before onAttach and
	 * after onDetach.
	 */
	protected String getLockTimeKey(){
		return settingsProvider.getLockTimeKey();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveEnteredPin(outState);
	}

	protected void saveEnteredPin(Bundle outState) {
		// Stores the keypad's current digits under the same key that onCreateView reads back.
		outState.putString("extra_entered_pin_code", keypad.getEnteredPin());
	}

	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The keypad and the dots are changed together, so the filled-dot count keeps matching
			// the digit count.
			keypad.deleteLastDigit();
			pinDots.clearLast();
		}
	}

	protected void switchFragment(PinFragmentBase fragment){
		if (fragmentSwitcher != null)
			fragmentSwitcher.showFragment(fragment);
	}

	/**
	 * Showing is delayed by 300 ms through provide. Hiding cancels any pending show and hides the
	 * view at once, so a check that finishes after 120 ms removes the runnable before it ever
	 * runs.
	 */
	protected void setProgressVisible(boolean visible) {
		if (visible) {
			provide();
		} else {
			hideProgress();
			progress.setVisibility(View.INVISIBLE);
		}
	}

	private void provide() {
		// Repeated calls can queue the runnable more than once; removeCallbacks in hideProgress
		// removes every queued copy.
		handler.postDelayed(hideProgressRunnable, 300);
	}

	private void hideProgress() {
		handler.removeCallbacks(hideProgressRunnable);
	}

	// shows the progress view once the delay has passed
	private final Runnable hideProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// isAdded stops the view from being touched if the delay ends after the fragment was
			// removed.
			if (isAdded())
				progress.setVisibility(View.VISIBLE);
		}
	};

	@Analytics
	protected void onPinValidated(){
		// A successful check unlocks the validation service, then sets RESULT_OK on the host and
		// finishes it.
		Locator.from(getActivity())
				.locate(PinValidationService.class)
				.unlock();
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsAware();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Result", String.valueOf("Success"));
		// The event is sent only when the context is not an AnalyticsAware, so a detached
		// fragment, which gets a new AnalyticsAware, sends nothing.
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).trackEvent("PinEnter_Action", params);
		}
	}

	@Analytics
	protected void onPinValidationFailed(){
		// A failure shows an error snackbar; the entered digits are not cleared here.
		SnackbarFactory.from(getContext()).builder()
						  .error()
						  .message(getString(R.string.pin_validating_error))
						  .show();

		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsAware();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Result", String.valueOf("Failed"));
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).trackEvent("PinEnter_Action", params);
		}
	}

	protected void showTitle(int titleId){
		title.setVisibility(View.VISIBLE);
		TranslationUtils.setText(title, titleId);
	}

	protected void showTitleError(int errorId){
		showTitleErrorOnly();
		TranslationUtils.setText(titleError, errorId);
	}

	protected void showError(int errorId) {
		error.setVisibility(View.VISIBLE);
		TranslationUtils.setText(error, errorId);
	}

	protected void setErrorVisibility(int visibility) {
		error.setVisibility(visibility);
	}

	protected void showTitleErrorOnly(){
		// GONE removes the normal title from the layout, so the error title takes its place
		// instead of appearing beside it.
		title.setVisibility(View.GONE);
		titleError.setVisibility(View.VISIBLE);
	}

	protected void startPinCheck(PinCode pin){
		// Progress is scheduled after the event is started. Subclasses that override
		// onCheckPinCompleted must call super, or the progress view stays visible.
		runAccessEvent(new CheckPinEvent(this, pin));
		setProgressVisible(true);
	}

	protected void onCheckPinCompleted(CheckPinStatus status){
		setProgressVisible(false);
	}

	/**
	 * Carries the PIN to the data manager's checkPin and sends the returned status to the fragment
	 * through the listener that getCallHandler builds.
	 */
	private static class CheckPinEvent extends FragmentAccessEvent<PinFragmentBase, DataManager.CheckPinListener> {

		private static final long serialVersionUID = 143423524246214256L;
		private final PinCode mPin;

		protected CheckPinEvent(PinFragmentBase fragment, PinCode pin) {
			super(fragment);
			mPin = pin;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().checkPin(mPin, this);
		}

		@NonNull
		@Override
		protected DataManager.CheckPinListener getCallHandler(@NonNull final PinFragmentBase fragment) {
			return new DataManager.CheckPinListener() {
				@Override
				public void onCompleted(CheckPinStatus status) {
					// Sends the status to the fragment passed in, so a subclass override of
					// onCheckPinCompleted receives it.
					fragment.onCheckPinCompleted(status);
				}
			};
		}
	}
}
