package ru.pelraro.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The service chooser of the login screen: the first screen, from which the user picks a mail
 * service, and the way into registration.
 */
public abstract class LoginNavigator extends Fragment {

    /**
     * Opens the registration form in the login screen hosting the activity.
     */
    public static void startRegistration(Activity activity) {
        if (activity instanceof MessageListener) {
            ((MessageListener) activity).onMessageHandle(new Message(Message.Id.START_DOREGISTRATION, new Bundle()));
        }
    }

    protected void selectService(EmailServiceResources.MailServiceResources service) {
        if (getActivity() instanceof MessageListener) {
            ((MessageListener) getActivity()).onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, service));
        }
    }
}
