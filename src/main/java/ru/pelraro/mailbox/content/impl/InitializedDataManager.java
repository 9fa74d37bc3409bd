package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.utils.Locator;

/**
 * Tells the services that need the data manager when it has been set up; a listener registered
 * later hears of the manager already set up at once.
 */
public class InitializedDataManager {

    public interface SetUpDataManagerListener {
        void onSetUpDataManager(CommonDataManager instance);
    }

    private final List<SetUpDataManagerListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile CommonDataManager mDataManager;

    public static InitializedDataManager from(Context context) {
        return Locator.from(context).locate(InitializedDataManager.class);
    }

    public void registerSetUpDataManager(SetUpDataManagerListener listener) {
        mListeners.add(listener);
        CommonDataManager dataManager = mDataManager;
        if (dataManager != null) {
            listener.onSetUpDataManager(dataManager);
        }
    }

    public void notifySetUpDataManagerListeners(CommonDataManager dataManager) {
        mDataManager = dataManager;
        for (SetUpDataManagerListener listener : mListeners) {
            listener.onSetUpDataManager(dataManager);
        }
    }
}
