package ru.pelraro.utils.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the stack of living activities. The app goes to the foreground when the first activity
 * starts and to the background when the last one stops; an activity recreated for a
 * configuration change does not count as leaving.
 */
public class StackedActivityLifecycleHandler implements ActivityLifecycleHandler {

    private final List<Activity> mStack = new ArrayList<>();
    private final CopyOnWriteArrayList<ActivityStackListener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedCount;
    private boolean mChangingConfigurations;

    @Override
    public void addStackListener(ActivityStackListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeStackListener(ActivityStackListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isActivityOnTop(Activity activity) {
        return mStartedCount > 0 && !mStack.isEmpty() && mStack.get(mStack.size() - 1) == activity;
    }

    @Override
    public boolean isAlive(Activity activity) {
        return mStack.contains(activity) && !activity.isFinishing();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        if (mStartedCount == 1 && !mChangingConfigurations) {
            for (ActivityStackListener listener : mListeners) {
                listener.onForeground(activity);
            }
        }
        mChangingConfigurations = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The resumed activity is the top of the stack.
        if (mStack.remove(activity)) {
            mStack.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount--;
        mChangingConfigurations = activity.isChangingConfigurations();
        if (mStartedCount == 0 && !mChangingConfigurations) {
            for (ActivityStackListener listener : mListeners) {
                listener.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mStack.remove(activity);
        if (!(activity instanceof StackedActivity)) {
            finishOrphans();
        }
    }

    /**
     * A StackedActivity (an ad interstitial) must not outlive the app's own activities.
     */
    private void finishOrphans() {
        List<StackedActivity> orphans = new ArrayList<>();
        for (Activity activity : mStack) {
            if (!(activity instanceof StackedActivity)) {
                return;
            }
            orphans.add((StackedActivity) activity);
        }
        for (StackedActivity orphan : orphans) {
            orphan.onStackEmpty();
            orphan.finishIfNotFinishing();
        }
    }

    public interface ActivityStackListener {

        void onForeground(Activity newActivity);

        void onBackground(Activity oldActivity);
    }

    /**
     * An activity that lives on the app's stack only while one of the app's own activities does.
     */
    public interface StackedActivity {

        void onStackEmpty();

        void finishIfNotFinishing();
    }
}
