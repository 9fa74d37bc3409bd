/*
 * Starts loading the actual configuration once the data manager is set up, and passes the outcome
 * to configuration listeners. The constructor registers a set-up listener with
 * InitializedDataManager. When it fires, checkConfiguration asks the data manager to load after a
 * delay, with an ActualConfigCallback whose handler routes success or error back to onConfigLoaded
 * or onConfigLoadFailed. Both outcomes set loaded, so isLoaded means a result arrived, not that
 * loading succeeded. Application listeners are a separate list, notified only when
 * notifyApplicationListeners is called from outside.
 */
package ru.pelraro;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SimpleCallback;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.InitializedDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "InitConfigurationRepoManager")
public class InitConfigurationManager {

    private static final Log log = Log.getLog(InitConfigurationManager.class);

    /**
     * Set to true by either outcome and never set back to false.
     */
    private boolean loaded;

    private final Context context;

    /**
     * Copy-on-write lists let listeners be added or removed during a notification loop; each loop
     * walks the snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<ApplicationConfigListener> applicationListeners;
    private final CopyOnWriteArrayList<ConfigurationListener> configListeners;
    private final InitializedDataManager.SetUpDataManagerListener setUpListener;

    public InitConfigurationManager(Context context) {
        this.applicationListeners = new CopyOnWriteArrayList<>();
        this.configListeners = new CopyOnWriteArrayList<>();
        this.setUpListener = new InitializedDataManager.SetUpDataManagerListener() {
            @Override
            public void onSetUpDataManager(CommonDataManager instance) {
                checkConfiguration(instance);
            }
        };
        this.context = context;
        // Within this class, this registration is the only path that leads to checkConfiguration.
        InitializedDataManager.from(context).registerSetUpDataManager(setUpListener);
    }

    public static InitConfigurationManager from(Context context) {
        return Locator.from(context).locate(InitConfigurationManager.class);
    }

    public void addApplicationListener(ApplicationConfigListener listener) {
        applicationListeners.add(listener);
    }

    public void notifyApplicationListeners(MailApplication application, ConfigurationRepository configurationProvider) {
        for (ApplicationConfigListener listener : applicationListeners) {
            listener.onApplicationReady(application, configurationProvider);
        }
    }

    public void addConfigListener(ConfigurationListener configurationListener) {
        configListeners.add(configurationListener);
    }

    public void removeConfigListener(ConfigurationListener configurationListener) {
        configListeners.remove(configurationListener);
    }

    public boolean isLoaded() {
        return loaded;
    }

    private void onConfigLoaded() {
        log.d("On success load actual configuration");
        loaded = true;
        for (ConfigurationListener manager : configListeners) {
            manager.onConfigLoaded();
        }
    }

    private void onConfigLoadFailed() {
        log.w( "On error load actual configuration");
        // A failed load also counts as loaded, so callers of isLoaded stop waiting either way.
        loaded = true;
        for (ConfigurationListener manager : configListeners) {
            manager.onConfigLoadFailed();
        }
    }

    private static class ActualConfigCallback extends SimpleCallback {

        private final InitConfigurationManager manager;

        @Override
        protected Object getCallHandler() {
            // Builds a new handler each time it is asked, and each handler reports back to the
            // same manager.
            return createLoadHandler();
        }

        ActualConfigCallback(InitConfigurationManager manager) {
            this.manager = manager;
        }

        protected DataManager.LoadActualConfiguration createLoadHandler() {
            return new DataManager.LoadActualConfiguration() {
                @Override
                public void onSuccess() {
                    manager.onConfigLoaded();
                }

                @Override
                public void onError() {
                    manager.onConfigLoadFailed();
                }
            };
        }
    }

    private void checkConfiguration(CommonDataManager dataManager) {
        // The delay from CommonDataManager is passed in milliseconds.
        dataManager.checkLoadActualConfiguration(CommonDataManager.getCheckLoadActualConfigDelay(context), TimeUnit.MILLISECONDS, new ActualConfigCallback(this));
    }

    public interface ConfigurationListener {
        void onConfigLoaded();
        void onConfigLoadFailed();
    }

    public interface ApplicationConfigListener {
        void onApplicationReady(MailApplication application, ConfigurationRepository configurationProvider);
    }
}
