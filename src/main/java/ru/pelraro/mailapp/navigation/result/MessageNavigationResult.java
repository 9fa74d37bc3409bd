/*
 * Holds a message and, when applied, passes it to the target's showMessage. That shows it as a
 * long toast only while the target's context is still alive.
 */
package ru.pelraro.mailapp.navigation.result;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.launch.NavigationCommand;

/**
 * The url can't be opened: the user is told why.
 */
public class MessageNavigationResult implements NavigationResult {

    private final String mMessage;

    public MessageNavigationResult(@NonNull String message) {
        mMessage = message;
    }

    @Override
    public void apply(@NonNull NavigationCommand command) {
        command.showMessage(mMessage);
    }
}
