package ru.pelraro.mailapp.navigation.result;

import android.content.Intent;
import android.support.annotation.NonNull;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.launch.NavigationCommand;

/**
 * The url opens a screen: the intent is started from the target.
 */
public class IntentNavigationResult implements NavigationResult {

    private final Intent mIntent;

    public IntentNavigationResult(@NonNull Intent intent) {
        mIntent = intent;
    }

    @Override
    public void apply(@NonNull NavigationCommand command) {
        command.startActivity(mIntent);
    }
}
