package ru.pelraro.utils.lifecycle;

import android.app.Activity;
import android.app.Application;

/**
 * Follows the application's activities; registered with
 * {@link Application#registerActivityLifecycleCallbacks}.
 */
public interface ActivityLifecycleHandler extends Application.ActivityLifecycleCallbacks {

    void addStackListener(StackedActivityLifecycleHandler.ActivityStackListener listener);

    void removeStackListener(StackedActivityLifecycleHandler.ActivityStackListener listener);

    /**
     * True when the activity is the top one of the stack and is started.
     */
    boolean isActivityOnTop(Activity activity);

    /**
     * True from onCreate until the activity finishes or is destroyed.
     */
    boolean isAlive(Activity activity);
}
