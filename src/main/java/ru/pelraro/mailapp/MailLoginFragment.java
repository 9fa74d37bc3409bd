/*
 * Drives a two-step login screen, a login step and then one of several password steps, with a
 * TwoStepAuthPresenter that chooses the step while this fragment acts as its view and result
 * listener. Each step is a StepView stored in an EnumMap filled in the constructor.
 * showStepWithMessage stores the login and shows that step, and showStep puts an error on it. The
 * presenter is created in onCreate and attached in onCreateView. It then receives clicks, back
 * presses, state bundles and login failures from the fragment. A ProgressController is made per
 * view and released in onDestroyView; during the login step it hides the add-account row while
 * progress shows.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.my.mail.R;

import java.util.EnumMap;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseLoginScreenFragment;
import ru.pelraro.auth.BaseToolbarActivity;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginNavigator;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.MessageCallback;
import ru.pelraro.auth.MessageListener;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Observable;
import ru.pelraro.util.FeatureToggles;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ConnectionUtils;

@LogConfig(logLevel = Level.D, logTag = "MailLoginScreenFragment")
public class MailLoginFragment extends BaseLoginScreenFragment
        implements BaseToolbarActivity.BackPressedCallback, TwoStepAuthPresenter.View, TwoStepAuthPresenter.ResultListener {

    private static final Log LOG = Log.getLog(MailLoginFragment.class);
    private View twoStepLoginLayout;
    private View twoStepPasswordLayout;
    private ImageView userAvatar;
    private View addAccountContainer;
    private TextView userEmailView;
    private TwoStepAuthPresenter twoStepPresenter;

    /**
     * A step with no entry here makes stepViews.get return null, and the following show or
     * showError call then throws NullPointerException.
     */
    private EnumMap<TwoStepAuthPresenter.View.Step, StepView> stepViews = new EnumMap<>(TwoStepAuthPresenter.View.Step.class);
    private TextView errorView;
    private ViewGroup buttonsContainer;

    private interface StepView {
        void show();

        void showError(String message);
    }

    /**
     * Base password step: hides the login layout, clears the password, shows the stored login and
     * its avatar, and keeps the add-account row hidden.
     */
    private class PasswordStep implements StepView {
        @Override
        public void show() {
            // Removing the listener stops OverlayVisibilityListener from showing the add-account
            // row again when progress ends.
            progressController.setListener(null);
            loginInput.clearFocus();
            errorText.setVisibility(View.GONE);
            twoStepLoginLayout.setVisibility(View.GONE);
            twoStepPasswordLayout.setVisibility(View.VISIBLE);
            signInSmsButton.setVisibility(View.GONE);
            passwordInput.setText("");
            addAccountContainer.setVisibility(View.GONE);
            userEmailView.setText(login);
            restoreLink.setVisibility(View.VISIBLE);
            focusPasswordField();
            loadAvatar();
        }

        private void focusPasswordField() {
            // Handler() binds to the calling thread's looper, so the keyboard request runs after
            // the current message, once the visibility changes above have been made.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(passwordInput);
                }
            });
        }

        @Override
        public void showError(String message) {
            errorText.setText(message);
        }

        private void loadAvatar() {
            // The avatar for the current login is requested at 180x180 and circle-cropped, with
            // the placeholder shown until it loads.
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_avatar_placeholder).circleCrop();
            Glide.with(getContext())
                    .applyDefaultRequestOptions(requestOptions)
                    .load(AvatarUrlCreator.createUrl(getContext(), login, null, AvatarUrlCreator.AvatarSize.IMAGE_SIZE_180x180.getSize()))
                    .into(userAvatar);
        }

    }

    /**
     * Same as the password step, but the restore link is hidden again after the base show makes it
     * visible.
     */
    private class PasswordWithoutRestoreStep extends PasswordStep {

        @Override
        public void show() {
            super.show();
            restoreLink.setVisibility(View.GONE);
        }
    }

    /**
     * Builds on the SMS step and then puts the SMS button above the sign-in button.
     */
    private class PasswordWithSmsReversedStep extends PasswordWithSmsStep {
        @Override
        public void show() {
            super.show();
            View firstView = buttonsContainer.getChildAt(0);
            View secondView = buttonsContainer.getChildAt(1);
            // The id check makes the swap happen only once; after it, child 0 is sign_in_sms, so
            // later calls leave the order alone.
            if (firstView.getId() == R.id.sign_in && secondView.getId() == R.id.sign_in_sms) {
                swapButtons(firstView, secondView);
            }
        }

        private void swapButtons(View firstView, View secondView) {
            // The order changes by removing and re-adding the views. The button that ends up on
            // top gets a top margin of 0, and the lower one gets the standard spacing.
            buttonsContainer.removeAllViews();
            ((ViewGroup.MarginLayoutParams) firstView.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.two_step_login_button_margin);
            ((ViewGroup.MarginLayoutParams) secondView.getLayoutParams()).topMargin = 0;
            buttonsContainer.addView(secondView);
            buttonsContainer.addView(firstView);
        }
    }

    private class PasswordWithSmsStep extends PasswordStep {
        @Override
        public void show() {
            super.show();
            // The SMS button follows the feature toggle each time the step is shown.
            signInSmsButton.setVisibility(FeatureToggles.isSmsLoginEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Login step: shows the login layout filled with the stored login and hides any earlier
     * first-step error.
     */
    private class LoginStep implements StepView {
        @Override
        public void show() {
            showKeyboard(loginInput);
            twoStepLoginLayout.setVisibility(View.VISIBLE);
            twoStepPasswordLayout.setVisibility(View.GONE);
            loginInput.setText(login);
            addAccountContainer.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            restoreLink.setVisibility(View.VISIBLE);
            // The listener is attached again here because the password steps set it to null.
            progressController.setListener(progressListener);
        }

        @Override
        public void showError(String message) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(message);
        }
    }

    private ProgressController progressController;
    private ProgressController.ProgressListener progressListener = new OverlayVisibilityListener();
    private View signInSmsButton;
    private StateListener loginErrorHandler;

    public MailLoginFragment() {
        super();
        // Steps are created before onCreateView assigns the views they use; they touch those views
        // only when show or showError runs.
        initSteps();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twoStepPresenter = new TwoStepAuthPresenterImpl(getContext().getApplicationContext(), this);
        // The presenter also serves as the StateListener that receives login failure types.
        loginErrorHandler = twoStepPresenter;
    }

    private void initSteps() {
        stepViews.put(TwoStepAuthPresenter.View.Step.PASSWORD, new PasswordStep());
        stepViews.put(TwoStepAuthPresenter.View.Step.PASSWORD_WITHOUT_RESTORE, new PasswordWithoutRestoreStep());
        stepViews.put(TwoStepAuthPresenter.View.Step.PASSWORD_WITH_SMS, new PasswordWithSmsStep());
        stepViews.put(TwoStepAuthPresenter.View.Step.PASSWORD_WITH_SMS_REVERSED, new PasswordWithSmsReversedStep());
        stepViews.put(TwoStepAuthPresenter.View.Step.LOGIN, new LoginStep());
    }

    @Override
    public void showLoginForm() {
        // Registration needs a network connection; offline, only a message is shown.
        if (ConnectionUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            LoginNavigator.startRegistration(getActivity());
        } else {
            showMessage(getString(R.string.registration_unavailable));
        }
    }

    @Override
    public void showPasswordForm() {
        FragmentManager manager = getFragmentManager();
        // getFragmentManager is null when the fragment is detached, and then nothing happens.
        if (manager != null) {
            BaseToolbarActivity.hideKeyboard(getActivity());
            manager.popBackStack();
        }
    }

    @Override
    protected void onAuthSuccess() {
        super.onAuthSuccess();
        // The arbiter is resumed with the application context after the base success handling.
        ArbiterProvider.getArbiter(getActivity().getApplicationContext()).resume();
    }

    @Override
    protected MessageListener createMessageListener() {
        return new AuthResultHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views declared in the base class, such as loginInput, passwordInput, errorText and
        // restoreLink, are used from here on.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        progressController = ProgressController.create(getActivity());
        twoStepPresenter.attachView(this);
        twoStepLoginLayout = rootView.findViewById(R.id.two_step_login_layout);
        twoStepPasswordLayout = rootView.findViewById(R.id.two_step_password_layout);
        loginInput.setOnFocusChangeListener(null);
        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);
        addAccountContainer = rootView.findViewById(R.id.add_account_container);
        signInSmsButton = rootView.findViewById(R.id.sign_in_sms);
        signInSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoStepPresenter.onBackPressed();
            }
        });
        buttonsContainer = (ViewGroup) rootView.findViewById(R.id.login_buttons_container);
        errorView = (TextView) rootView.findViewById(R.id.error_login_first_step);
        userEmailView = (TextView) rootView.findViewById(R.id.user_email);
        addAccountContainer.setOnClickListener(loginClickListener);
        restoreLink.setOnClickListener(retryClickListener);
        rootView.findViewById(R.id.user_container).setOnClickListener(userClickListener);
        rootView.findViewById(R.id.login_title_image_layout).setOnClickListener(userClickListener);
        rootView.findViewById(R.id.sign_in).setOnClickListener(signInClickListener);
        rootView.findViewById(R.id.proceed_to_pass).setOnClickListener(passwordClickListener);
        // The presenter gets the saved bundle, which is null on first creation, and then the
        // initial login.
        twoStepPresenter.saveState(savedInstanceState);
        twoStepPresenter.setLogin(initialLogin);
        return rootView;
    }

    @Override
    protected void submitLogin() {
        // Login submission goes to the presenter instead of starting the login directly.
        twoStepPresenter.onLoginEntered(getEnteredLogin());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter receives the outgoing bundle after the base class has written to it.
        twoStepPresenter.restoreState(outState);
    }

    @Override
    protected void onAuthFlowFinished() {
        super.onAuthFlowFinished();
        twoStepPresenter.onFinished();
    }

    @Override
    protected void onLoginFailed(String login, int type) {
        super.onLoginFailed(login, type);
        // The failure type from the base handling is passed on to the presenter's onProgress.
        loginErrorHandler.onProgress(type);
    }

    @Override
    protected Authenticator.Type detectAuthType(String authToken, boolean existAccounts) {
        // The suppressed-OAuth pattern depends on whether accounts already exist, the same choice
        // AuthCheckFragment uses for analytics.
        return Authenticator.resolveType(authToken, null, existAccounts ?
                ConfigurationRepository.from(getContext()).getConfiguration().getExistingLoginSuppressedOauth() :
                ConfigurationRepository.from(getContext()).getConfiguration().getNewLoginSuppressedOauth());
    }

    @Override
    protected void onLoginStarted() {
        // The login trace starts before the base class begins the login, so the trace covers it.
        PerformanceMonitor.getInstance(getContext()).getLoginAccountTrace().start();
        super.onLoginStarted();
    }

    @Override
    protected boolean useOauth(Authenticator.Type type) {
        // OAuth is never used on this screen, whatever the type.
        return false;
    }

    @Override
    public void showPasswordError(String stringRes) {
        loginInput.setText(stringRes);
    }

    @Override
    public void showStepWithMessage(String message, TwoStepAuthPresenter.View.Step step) {
        // The message becomes the stored login that the step shows, for example the email in the
        // password step header.
        login = message;
        stepViews.get(step).show();
    }

    @Override
    public void showStep(TwoStepAuthPresenter.View.Step step) {
        // Skipped when the fragment is detached, because hideKeyboard and getResources need the
        // host activity.
        if (getActivity() != null) {
            BaseToolbarActivity.hideKeyboard(getActivity());
            // Every step gets the same invalid SMS or email error text.
            stepViews.get(step).showError(getResources().getString(R.string.error_sms_email_invalid));
        }
    }

    @Override
    public void showSmsForm() {
        // The cast picks the Observable overload of openSmsForm.
        openSmsForm((Observable) null);
    }

    @Override
    public void showRestoreForm() {
        openRestoreForm();
    }

    @Override
    public void showCodeError(String error) {
        showInputError(error);
    }

    @Override
    protected String getAccountType() {
        // This account type is also passed as mailru_accountType when the screen moves to the
        // email service screen.
        return "com.my.mail";
    }

    @Override
    public boolean handleToolbarBack() {
        twoStepPresenter.onRestoreClicked();
        // Returning true marks the back event as consumed.
        return true;
    }

    @Override
    public boolean handleHardwareBack() {
        twoStepPresenter.onSmsRequested();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released along with the view, because each onCreateView creates a new controller.
        progressController.release();
    }

    @Override
    public void onFinished() {
        startLogin();
    }

    @Override
    public void onCodeRejected() {
        super.onCodeRejected();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.two_step;
    }

    private class AuthResultHandler extends MessageCallback {
        @Override
        public void onEmailServiceRequired(Message message) {
            // Ignores the message when the fragment is detached, because the back stack and the
            // activity are both needed.
            if (!isAdded() || getFragmentManager() == null) {
                return;
            }
            getFragmentManager().popBackStack();
            startEmailAuth(message);
        }

        private void startEmailAuth(Message message) {
            // The cast requires the host to be a LoginActivity; any other host throws
            // ClassCastException.
            LoginActivity activity = (LoginActivity) getActivity();
            BaseEmailServiceFragment fragment = new BaseEmailServiceFragment();
            Bundle args = new Bundle();
            // The arguments carry the entered login and password plus the server params from the
            // message, and they mark this as a new-account login.
            args.putString("EMAIL_SERVICE_TYPE", getEmailServiceType().toString());
            args.putString("mailru_accountType", getAccountType());
            args.putString("add_account_login", login);
            args.putString("BUNDLE_PARAM_PASSWORD", password);
            args.putBoolean("is_login_existing_account", false);
            args.putBundle("need_send_server_params", message.getData());
            fragment.setArguments(args);
            activity.showFragment(fragment, false);
        }
    }

    /**
     * Hides the add-account row while progress shows and restores it when progress hides; it is
     * attached only during the login step.
     */
    private class OverlayVisibilityListener implements ProgressController.ProgressListener {
        @Override
        public void onShown() {
            addAccountContainer.setVisibility(View.GONE);
        }

        @Override
        public void onHidden() {
            addAccountContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both the user row and the title image are wired to this listener.
     */
    private final View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            twoStepPresenter.onCodeEntered();
        }
    };

    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            twoStepPresenter.onCancelClicked();
        }
    };

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            twoStepPresenter.onPasswordEntered(getLastFailedLogin());
        }
    };

    private final View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the earlier first-step error before the presenter checks the new login.
            errorView.setVisibility(View.GONE);
            twoStepPresenter.onLoginEntered(getEnteredLogin());
        }
    };

    private final View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The presenter is told first, and then the login starts at once.
            twoStepPresenter.onNextClicked();
            startLogin();
        }
    };
}
