/*
 * Whenever the activity stack comes to the foreground, asks the application to update its push
 * transport; moving to the background triggers nothing.
 */
package ru.pelraro.util.push;

import android.app.Activity;

import ru.pelraro.MailApplication;
import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;

/**
 * Refreshes the push token each time the application comes to the foreground.
 */
public class ForegroundPushListener implements StackedActivityLifecycleHandler.ActivityStackListener {

    private final MailApplication mApplication;

    public ForegroundPushListener(MailApplication application) {
        mApplication = application;
    }

    @Override
    public void onForeground(Activity newActivity) {
        mApplication.updatePushTransport();
    }

    @Override
    public void onBackground(Activity oldActivity) {
    }
}
