/*
 * Start-up step that builds the data manager for the last active profile login. The manager is
 * attached to activity lifecycle events, its original cache is registered in the locator, and
 * listeners on InitializedDataManager are told about it before create returns it. Push filter
 * observer registration is posted to the main looper, so it runs on a later main-thread turn
 * rather than during this call.
 */
package ru.pelraro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.content.impl.InitializedDataManager;
import ru.pelraro.utils.Locator;

class SetUpDataManager extends BaseDataSetUp {

    @Override
    public Object create(MailApplication context) {
        return createDataManager(context);
    }

    protected SetUpDataManager() {
        super(CommonDataManager.class);
    }

    public CommonDataManager createDataManager(MailApplication context) {
        DefaultDataManagerImpl manager = new DefaultDataManagerImpl(context, CommonDataManager.getLastActiveProfileLogin(context));
        context.getLifecycleHandler().addStackListener(manager);
        context.getLocator().register(DoubledObjectCache.class, manager.getOriginalCache());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new InitSyncCmdBuilderTask(context));
        context.getLocator().locate(InitializedDataManager.class).notifySetUpDataManagerListeners(manager);
        return manager;
    }

    /**
     * Static nested class holding only a Context, so the posted task keeps no reference to the
     * set-up step.
     */
    private static class InitSyncCmdBuilderTask implements Runnable {
        private final Context mContext;

        public InitSyncCmdBuilderTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            LoadMailsCommandFactory mailsFactory = Locator.from(mContext).locate(LoadMailsCommandFactory.class);
            // The cast needs the located LoadMailsCommandFactory to also be a StartupInitializer,
            // or it throws ClassCastException.
            StartupInitializer initializer = (StartupInitializer) mailsFactory;
            CommonDataManager dataManager = CommonDataManager.from(mContext);
            dataManager.registerObserver(new PushFilterObserver(initializer));
        }
    }
}
