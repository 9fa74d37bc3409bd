/*
 * Wraps a Runnable in a SafeCall that runs it only while the application's lifecycle handler
 * reports the activity as alive. Nothing runs when runSafely is called; the work happens on
 * call().
 */
package ru.pelraro.fragments.utils;

import android.app.Activity;

import ru.pelraro.MailApplication;
import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;
import ru.pelraro.utils.safeutils.Callback;
import ru.pelraro.utils.safeutils.SafeCall;

public class SafeRunnerFactory {

    public static SafeRunnerProvider create(Activity activity) {
        return new ActivitySafeRunner(activity);
    }

    public interface SafeRunnerProvider {
        SafeCall<Void> runSafely(Runnable runnable);
    }

    private static class ActivitySafeRunner implements SafeRunnerProvider {

        private final Activity activity;
        private final ActivityLifecycleHandler lifecycleHandler;

        public ActivitySafeRunner(Activity activity) {
            this.activity = activity;
            // The activity's application must be a MailApplication, or the cast fails here during
            // construction.
            lifecycleHandler = lifecycleHandlerOf(activity);
        }

        private ActivityLifecycleHandler lifecycleHandlerOf(Activity activity) {
            return ((MailApplication) activity.getApplication()).getLifecycleHandler();
        }

        @Override
        public SafeCall<Void> runSafely(Runnable runnable) {
            // Each runSafely call builds a new call object around the same activity and handler.
            return new LifecycleSafeCallable<Void>(lifecycleHandler, activity) {
                @Override
                protected Void compute() {
                    runnable.run();
                    return null;
                }
            };
        }
    }

    private abstract static class LifecycleSafeCallable<T> implements SafeCall<T> {

        private final Activity activity;
        private final ActivityLifecycleHandler lifecycleHandler;

        public LifecycleSafeCallable(ActivityLifecycleHandler lifecycleHandler, Activity activity) {
            this.lifecycleHandler = lifecycleHandler;
            this.activity = activity;
        }

        @Override
        public T call() {
            // For an activity that is no longer alive, compute() is skipped and null is returned;
            // with Void the result is null in both cases.
            if (lifecycleHandler.isAlive(activity)) {
                return compute();
            } else {
                return null;
            }
        }

        protected abstract T compute();

        @Override
        public SafeCall<T> onError(Callback<Throwable, T> tcCallback) {
            return this;
        }

        @Override
        public SafeCall<T> onSuccess(T t) {
            return this;
        }
    }
}
