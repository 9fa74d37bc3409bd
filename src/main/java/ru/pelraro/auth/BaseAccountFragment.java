package ru.pelraro.auth;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of the account screens inside the login flow: auth requests go to the host activity.
 */
public abstract class BaseAccountFragment extends Fragment {

    /**
     * The host's side: a finished sign-in switches the app to that account.
     */
    public interface ResultListener {
        void switchToAccount(String login);
    }

    protected MessageListener getAuthHandler() {
        return (MessageListener) getActivity();
    }

    protected void showErrorMessage(String message) {
        if (isAdded()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    public abstract void onInvalidSmsCode();
}
