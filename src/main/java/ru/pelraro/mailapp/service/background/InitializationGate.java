/*
 * Checks the shared data manager's initialization state before running caller work. When the gate
 * is disabled or the data is ready, it returns the callback's whenReady result at once. Otherwise
 * it registers an observer that calls onInitialized later and returns whenNotReady right away.
 */
package ru.pelraro.mailapp.service.background;

import android.content.Context;

import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class InitializationGate {

    public interface InitCallback<R> {

        R whenReady();

        R whenNotReady();

        void onInitialized();
    }

    private final boolean enabled;

    public InitializationGate(boolean enabled) {
        this.enabled = enabled;
    }

    public <R> R runWhenInitialized(Context context, final InitCallback<R> callback) {
        if (!enabled) {
            return callback.whenReady();
        }
        CommonDataManager dataManager = CommonDataManager.from(context);
        if (dataManager.isInitialized()) {
            return callback.whenReady();
        } else {
            // The observer only calls onInitialized. It does not call whenReady, so the callback
            // must carry out the deferred work itself.
            dataManager.addInitializedObserver(new ArbiterCallback<Object>() {
                @Override
                public void onDone(Object result) {
                    callback.onInitialized();
                }
            });
        }
        return callback.whenNotReady();
    }

}
