package ru.pelraro.fragments.settings;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ConnectionUtils;

/**
 * Base of the account settings screens of the phone change flow: the account comes in the
 * arguments under "account_login", the next screens are opened by the host activity's Router.
 */
public abstract class BaseSettingsFragment extends AbstractAccessFragment {

    private View mProgress;

    /**
     * Opens the screens of the phone change flow; implemented by the host activity.
     */
    public interface Router {

        void openConfirm(String checkToken, String regToken, int codeLength, int waitSeconds, String phone);

        void showAttemptsExceeded();

        void submitPhone(String phone);
    }

    public Router getRouter() {
        return (Router) getActivity();
    }

    public String getAccountEmail() {
        return getArguments().getString("account_login");
    }

    protected void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    protected void setupViews(View view) {
        mProgress = view.findViewById(R.id.progress);
    }

    public void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        // Called from request callbacks even after the view is gone
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    public void showError(RequestError error) {
        SnackbarFactory.from(getContext()).builder().error().message(error.getResId()).show();
    }

    /**
     * Shows the given no-internet message when there is no network.
     */
    protected boolean checkNetworkAvailable(int messageId) {
        if (ConnectionUtils.isNetworkAvailable(getContext())) {
            return true;
        }
        SnackbarFactory.from(getContext()).builder().warning().message(messageId).show();
        return false;
    }

    protected void executeEvent(BaseAccessEvent event) {
        runAccessEvent(event);
    }
}
