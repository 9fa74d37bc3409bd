/*
 * Holds the state all data managers share and the operations that need nothing more. The
 * constructor builds the mailbox context from the login, hooks MailboxCache up as mirror of the
 * DAO object cache and posts startInitialization, whose command ends in onInitialized; until then
 * initialized listeners queue and getAccounts reads the database. submit tracks each request in a
 * weak set that cancelRequests empties and reports completion on the main thread.
 * notifyResourceChanged routes changes to ResourceObservers whose content types match the uri's
 * path, and use cases get an accessor turning refused checks into holder callbacks.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.DefaultCommandExecutor;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.FolderLoadCommand;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SimultaneousCommandGroup;
import ru.pelraro.mailbox.cmd.SingleCompleteListener;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.database.ChangeLocalNotificationFilterDbCmd;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AddressViewModel;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.BaseEntityRepository;
import ru.pelraro.mailbox.content.ContentObserver;
import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.LocalNotificationFilter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.ObservableContent;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PinAccess;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.UseCaseAccessor;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.content.cache.MailMessageCacheMap;
import ru.pelraro.mailbox.content.cache.MailThreadRepresentationCache;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.usecase.CacheLoaderDelegate;
import ru.pelraro.mailbox.content.usecase.CalculateCounterUseCase;
import ru.pelraro.mailbox.content.usecase.ConcreteCacheLoaderDelegate;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadConcreteListUseCase;
import ru.pelraro.mailbox.content.usecase.LoadFoldersUseCase;
import ru.pelraro.mailbox.content.usecase.LoadHeaderInfoUseCase;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadRepresentationUseCase;
import ru.pelraro.mailbox.content.usecase.SearchMessagesUseCase;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The part of the data manager every implementation shares: the current mailbox context, the
 * last active login, running requests and the listeners told of context changes.
 */
@LogConfig(logLevel = Level.D, logTag = "CommonDataManager")
public abstract class CommonDataManager implements DataManager, ObservableContent, ResourceObservable,
        StackedActivityLifecycleHandler.ActivityStackListener {

    private static final Log LOG = Log.getLog(CommonDataManager.class);

    /**
     * Keys in the app's default shared preferences: the last active login, the privacy policy
     * acceptance time in milliseconds since the epoch (read back through new Date), and the
     * configuration reload delay in milliseconds.
     */
    static final String PREF_CUR_ACCOUNT_LOGIN = "cur_account_login";
    static final String PREF_PRIVACY_POLICY_ACCEPTANCE_DATE = "privacy_policy_acceptance_date";
    static final String PREF_CHECK_LOAD_ACTUAL_CONFIG_DELAY = "check_load_actual_config_delay";
    /**
     * One day, 86,400,000 ms, returned by getCheckLoadActualConfigDelay when no delay is stored.
     */
    private static final long DEFAULT_CHECK_LOAD_ACTUAL_CONFIG_DELAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Marks the commands that make up the data manager's start-up.
     */
    public interface DataManagerInitializationCommand {
        /**
         * @return false when an account stored in the database is missing from the account manager
         */
        boolean getAllAccountsInAccountManager();
    }

    private final Application mContext;
    /**
     * The one live context: setFolderId and setAccount change it in place, while getMailboxContext
     * hands callers copies only.
     */
    private final BaseMailboxContext mMailboxContext;
    /**
     * Copy-on-write, so listeners may add or remove themselves while notifyProfileChanged walks
     * the list without a lock.
     */
    private final List<ContextChangedListener> mContextChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by its own monitor together with the change of mInitialized; it is drained and
     * emptied by onInitialized.
     */
    private final List<Runnable> mInitializedListeners = new ArrayList<>();
    /**
     * Weak keys let a command nobody else references drop out by itself; the synchronized wrapper
     * is also the lock cancelRequests holds to copy and clear the set in one step.
     */
    private final Set<Command<?, ?>> mRunningRequests =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Command<?, ?>, Boolean>()));
    /**
     * Volatile so isInitialized can read it without taking the listeners' lock; it only ever goes
     * from false to true, inside onInitialized.
     */
    private volatile boolean mInitialized;
    /**
     * Opened by onInitialized; awaitInitialized blocks on it until then.
     */
    private final CountDownLatch mInitializedLatch = new CountDownLatch(1);
    /**
     * Starts true and is only changed when the initialization command implements
     * DataManagerInitializationCommand and reports otherwise.
     */
    private volatile boolean mAllAccountsInAccountManager = true;
    /**
     * The DAO object cache; MailboxCache registers its own caches as mirrors of it, one per entity
     * type.
     */
    private final DoubledObjectCache mOriginalCache = new DoubledObjectCache();
    private final MailboxCache mCache;
    private final List<ResourceObserver> mResourceObservers = new CopyOnWriteArrayList<>();
    /**
     * Maps each ContentObserver to the ResourceObserver wrapping it so release can find and
     * unregister the wrapper; guarded by its own monitor.
     */
    private final Map<ContentObserver, ResourceObserver> mContentObservers = new HashMap<>();
    /**
     * Handler on the main looper, used to move start-up and change notifications onto the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from the CommandExecutors located through the app; see getLogoutExecutorSelector.
     */
    private final CommandExecutors mLogoutExecutors = new DefaultCommandExecutor();

    /**
     * The login may be any stored value, such as the one getLastActiveProfileLogin returns; when
     * BaseMailboxContext.isValidProfile rejects it, the manager starts with a context built from a
     * null profile, and getActiveLogin gives null until setAccount is called.
     */
    protected CommonDataManager(Application context, String login) {
        mContext = context;
        // A signed-in account starts on its Inbox (folder 0).
        mMailboxContext = BaseMailboxContext.isValidProfile(context, login)
                ? BaseMailboxContext.from(new Account(login, "com.my.mail"), context) : new BaseMailboxContext(null);
        // Built after the context, which it hands to the folder, meta thread and message caches;
        // this manager is where its mirrors post resource changes.
        mCache = new MailboxCache(mMailboxContext, this, mOriginalCache);
        // Posted, so the initialization a subclass builds sees its fields assigned.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                startInitialization();
            }
        });
    }

    /**
     * Uri of an account's folder table; the folder mirror notifies it, and its last path segment,
     * the table name, is what getObservers matches folder observers by.
     */
    static Uri getFoldersUri(String login) {
        return Uri.parse("content://com.my.mailbox.content/account/" + login + "/" + MailBoxFolder.TABLE_NAME);
    }

    /**
     * The instance registered with the app's Locator, so every caller shares one data manager.
     */
    public static CommonDataManager from(Context context) {
        return Locator.from(context).locate(CommonDataManager.class);
    }

    /**
     * Null when no login was ever stored or setAccount(null) removed it.
     */
    public static String getLastActiveProfileLogin(Context context) {
        return getPreferences(context).getString(PREF_CUR_ACCOUNT_LOGIN, null);
    }

    /**
     * How old, in milliseconds, the configuration may be before it is loaded again.
     */
    public static Long getCheckLoadActualConfigDelay(Context context) {
        // The stored value, or one day when none is stored; boxed only by the return type, never
        // null.
        return getPreferences(context).getLong(PREF_CHECK_LOAD_ACTUAL_CONFIG_DELAY,
                DEFAULT_CHECK_LOAD_ACTUAL_CONFIG_DELAY);
    }

    /**
     * @return null until the privacy policy has been accepted
     */
    public static Date getPrivacyPolicyAcceptanceDate(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // contains is tested first because getLong's 0 default would otherwise read as an
        // acceptance at the epoch.
        return preferences.contains(PREF_PRIVACY_POLICY_ACCEPTANCE_DATE)
                ? new Date(preferences.getLong(PREF_PRIVACY_POLICY_ACCEPTANCE_DATE, 0L)) : null;
    }

    /**
     * Whether the server has the account's privacy policy choice; kept in the account manager.
     */
    public static boolean isPrivacyPolicyAcceptanceSynced(Context context, String accountName) {
        // Boolean.parseBoolean turns a missing value into false; only "true", in any letter case,
        // gives true.
        return Boolean.parseBoolean(Authenticator.getAccountManagerWrapper(context).getUserData(
                new Account(accountName, "com.my.mail"), "is_synced_account_acceptance_privacy_agreement"));
    }

    private static SharedPreferences getPreferences(Context context) {
        // Always the application context's default preferences, whatever context the caller
        // passes, so every caller reads and writes the same file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    @Override
    public Application getApplicationContext() {
        return mContext;
    }

    /**
     * A copy for callers: changing its folder does not move the data manager's own context.
     */
    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext.getCopy();
    }

    /**
     * The live context itself, not a copy, for subclasses that must change it.
     */
    protected BaseMailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    @Override
    public String getActiveLogin() {
        // Null while no profile is selected.
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    @Override
    public void setFolderId(long folderId) {
        // Moves the live context to another folder without telling the context listeners; only
        // setAccount does that.
        mMailboxContext.setFolder(folderId);
    }

    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        // Checked against the current context; isFeatureSupported(String, ...) checks any stored
        // account instead.
        return mMailboxContext.isFeatureSupported(feature, params);
    }

    /**
     * Makes the profile current and remembers it as the last active login; null clears it.
     */
    @Override
    public void setAccount(MailboxProfile profile) {
        LOG.d("setAccount " + profile);
        // The context changes before anything else, so the copy the listeners get already holds
        // the new profile.
        mMailboxContext.setProfile(profile);
        SharedPreferences.Editor editor = getPreferences(mContext).edit();
        if (profile == null) {
            editor.remove(PREF_CUR_ACCOUNT_LOGIN);
        } else {
            editor.putString(PREF_CUR_ACCOUNT_LOGIN, profile.getLogin());
        }
        // apply writes to disk asynchronously, but the shared preferences object holds the new
        // value at once, so getLastActiveProfileLogin sees it right away.
        editor.apply();
        // With no account left (the last one logged out) there is no mailbox to follow: the app goes to its sign-in.
        if (profile != null) {
            notifyProfileChanged(profile);
        }
    }

    protected void notifyProfileChanged(MailboxProfile profile) {
        // One copy is taken and handed to every listener, on the caller's thread.
        MailboxContext context = getMailboxContext();
        for (ContextChangedListener listener : mContextChangedListeners) {
            listener.onContextChanged(context);
        }
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        // The list allows duplicates: a listener added twice is told twice.
        mContextChangedListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.remove(listener);
    }

    @Override
    public void addInitializedListener(Runnable listener) {
        boolean runNow;
        // The check of mInitialized and the add share the lock onInitialized holds while setting
        // the flag and draining the list, so a listener is either queued before the drain or sees
        // true and runs here, never lost and never run twice.
        synchronized (mInitializedListeners) {
            runNow = mInitialized;
            if (!runNow) {
                mInitializedListeners.add(listener);
            }
        }
        // Run outside the lock, on the caller's thread, so a slow listener holds up nobody else.
        if (runNow) {
            listener.run();
        }
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Runs on the calling thread; startInitialization calls it on every outcome of the
     * initialization command.
     */
    protected void onInitialized() {
        List<Runnable> listeners;
        synchronized (mInitializedListeners) {
            mInitialized = true;
            // The latch opens inside the lock, so a thread leaving awaitInitialized finds
            // mInitialized already true.
            mInitializedLatch.countDown();
            // Copied and cleared under the lock, then run outside it; a listener that adds another
            // listener makes it run at once in addInitializedListener instead of changing the list
            // being walked.
            listeners = new ArrayList<>(mInitializedListeners);
            mInitializedListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    protected CommandExecutors getCommandExecutors() {
        // Looked up through the Locator on each call, not kept in a field.
        return Locator.from(mContext).locate(CommandExecutors.class);
    }

    public <R> CommandFuture<R> submitRequest(Command<?, R> command) {
        // No listener: completion only takes the command out of the running set.
        return submit(command, null);
    }

    /**
     * Runs the command; the listener hears of it on the main thread once it is done, also when it
     * failed (its result then tells why). A cancelled command reports nothing.
     */
    public CommandFuture<?> submitRequest(Command<?, ?> command, CommandCompleteListener listener) {
        return submit(command, listener);
    }

    /**
     * Like {@link #submitRequest(Command, CommandCompleteListener)}; the single listener also hears
     * of each command of the group as it finishes, on the main thread.
     */
    protected CommandFuture<?> submitRequest(SimultaneousCommandGroup group, CommandCompleteListener listener,
                                             SingleCompleteListener singleListener) {
        // The group's callbacks are set before submit executes it.
        group.setCallbacks(ThreadSchedulers.mainThread(), singleListener);
        return submit(group, listener);
    }

    private <R> CommandFuture<R> submit(final Command<?, R> command, final CommandCompleteListener listener) {
        // Added before execute, so even a command that ends at once is put in the set before the
        // observer's later remove.
        mRunningRequests.add(command);
        CommandFuture<R> future = command.execute(getCommandExecutors());
        // Done and error both call the listener, a cancel only clears the command, so a listener
        // must read the command's own result to tell success from failure.
        future.observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<R>() {
            @Override
            public void onDone(R result) {
                mRunningRequests.remove(command);
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }

            @Override
            public void onCancelled() {
                mRunningRequests.remove(command);
            }

            @Override
            public void onError(Exception e) {
                LOG.e("Request " + command + " failed", e);
                mRunningRequests.remove(command);
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }
        });
        return future;
    }

    /**
     * Cancels every request still running, e.g. when the account goes away.
     */
    protected void cancelRequests() {
        List<Command<?, ?>> running;
        // Holding the wrapper's lock makes copy and clear one step against concurrent add and
        // remove.
        synchronized (mRunningRequests) {
            running = new ArrayList<>(mRunningRequests);
            mRunningRequests.clear();
        }
        // Cancelled outside the lock; the observer's remove on cancel then finds the command
        // already gone and changes nothing.
        for (Command<?, ?> command : running) {
            command.cancel();
        }
    }

    //region initialization

    /**
     * Reloads the stored accounts (the cache hears of each) and checks them against the account
     * manager; subclasses may wrap it.
     */
    protected Command<Void, Object> createInitializationCommand() {
        // Cast through the raw type so the refresh command fits the declared Command<Void,
        // Object>.
        return (Command) new RefreshAccounts(mContext, Collections.<MailboxProfile>emptyList());
    }

    private void startInitialization() {
        final Command<Void, Object> command = createInitializationCommand();
        // Done, cancelled and failed all end in onInitialized, so waiters and queued listeners are
        // released even when loading the accounts fails.
        command.execute(getCommandExecutors()).observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<Object>() {
            @Override
            public void onDone(Object result) {
                // Only a command implementing the interface can report missing accounts; any other
                // leaves the flag true.
                if (command instanceof DataManagerInitializationCommand) {
                    mAllAccountsInAccountManager = ((DataManagerInitializationCommand) command).getAllAccountsInAccountManager();
                }
                onInitialized();
            }

            @Override
            public void onCancelled() {
                onInitialized();
            }

            @Override
            public void onError(Exception e) {
                LOG.e("Initialization failed", e);
                onInitialized();
            }
        });
    }

    /**
     * Blocks until the start-up is over.
     *
     * @return false when the waiting thread was interrupted first
     */
    @Override
    public boolean awaitInitialized() {
        // startInitialization is posted to the main looper, so a main-thread caller blocking here
        // before it has run would keep it from ever starting.
        try {
            mInitializedLatch.await();
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag the exception cleared, so code further up the stack
            // still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void addInitializedObserver(final ArbiterCallback<Object> callback) {
        // The callback gets null, at once when start-up is already over, otherwise when
        // onInitialized runs.
        addInitializedListener(new Runnable() {
            @Override
            public void run() {
                callback.onDone(null);
            }
        });
    }

    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    //endregion

    //region caches

    public MailboxCache getCache() {
        return mCache;
    }

    /**
     * The DAOs' object cache; it fills the caches of {@link #getCache()}.
     */
    public DoubledObjectCache getOriginalCache() {
        return mOriginalCache;
    }

    /**
     * Both layers are emptied: the DAO object cache and each in-memory cache of MailboxCache.
     */
    public void clearCache() {
        mOriginalCache.clearAll();
        mCache.clear();
    }

    /**
     * The in-memory caches of the data manager; the DAO cache fills the first ones as rows are read
     * and written.
     */
    public static class MailboxCache {
        private final FoldersCache mFoldersCache;
        private final FiltersCache mFiltersCache = new FiltersCache();
        /**
         * Accounts keyed by login, the id onLogout removes them by, in the order they were stored.
         */
        private final MapCache<MailboxProfile, String> mAccountsCache = new MapCache<>();
        private final MailThreadsCache mMailThreadsCache = new MailThreadsCache();
        /**
         * Given the manager's live context, not a copy.
         */
        private final MetaThreadsCache mMetaThreadsCache;
        private final MailMessageCacheMap mMailHeadersCache;
        private final MailThreadRepresentationCache mMailThreadRepresentationCache = new MailThreadRepresentationCache();

        MailboxCache(MailboxContext context, final CommonDataManager manager, DoubledObjectCache originalCache) {
            // The manager is handed on as a ResourceObservable for the message cache.
            ResourceObservable observable = manager;
            mFoldersCache = new FoldersCache(context);
            mMetaThreadsCache = new MetaThreadsCache(context);
            mMailHeadersCache = new MailMessageCacheMap(context, observable, mFoldersCache);
            // Each registerMirror gives the DAO cache a cache for one entity type, with put,
            // remove and clear hooks it calls.
            originalCache.registerMirror(MailBoxFolder.class, new DoubledObjectCache.Mirror<MailBoxFolder, Integer>() {
                // The folder observers (folder lists, counters) hear of each stored change.
                @Override
                public void put(Integer id, MailBoxFolder folder) {
                    mFoldersCache.put(id, folder);
                    // The uri uses the stored folder's account, not the current one, so changes to
                    // another account's folders reach that account's observers.
                    manager.postResourceChanged(getFoldersUri(folder.getAccountName()));
                }

                @Override
                public void remove(Integer id) {
                    mFoldersCache.remove(id);
                }

                @Override
                public void clear() {
                    mFoldersCache.clear();
                }
            });
            // These mirrors store and drop entries without posting any change.
            originalCache.registerMirror(Filter.class, mFiltersCache);
            originalCache.registerMirror(MailboxProfile.class, mAccountsCache);
            originalCache.registerMirror(MailThread.class, mMailThreadsCache);
            originalCache.registerMirror(MetaThread.class, mMetaThreadsCache);
            originalCache.registerMirror(MailThreadRepresentation.class, new DoubledObjectCache.Mirror<MailThreadRepresentation, Integer>() {
                // The thread lists hear of each stored or dropped thread of their account.
                @Override
                public void put(Integer id, MailThreadRepresentation representation) {
                    mMailThreadRepresentationCache.put(id, representation);
                    manager.postResourceChanged(MailThreadRepresentation.getContentUri(representation.getAccountName()));
                }

                @Override
                public void remove(Integer id) {
                    // Read before removing, since the account for the notification comes from the
                    // cached row; an id not cached removes nothing and notifies nobody.
                    MailThreadRepresentation representation = mMailThreadRepresentationCache.get(id);
                    mMailThreadRepresentationCache.remove(id);
                    if (representation != null) {
                        manager.postResourceChanged(MailThreadRepresentation.getContentUri(representation.getAccountName()));
                    }
                }

                @Override
                public void clear() {
                    mMailThreadRepresentationCache.clear();
                }
            });
            originalCache.registerMirror(MailMessage.class, new DoubledObjectCache.Mirror<MailMessage, Integer>() {
                @Override
                public void put(Integer id, MailMessage object) {
                    // Only stored; this mirror posts no change itself.
                    mMailHeadersCache.put(id, object);
                }

                @Override
                public void remove(Integer id) {
                    mMailHeadersCache.remove(id);
                }

                @Override
                public void clear() {
                    mMailHeadersCache.clear();
                }
            });
        }

        public FoldersCache getFoldersCache() {
            return mFoldersCache;
        }

        public FiltersCache getFiltersCache() {
            return mFiltersCache;
        }

        public MapCache<MailboxProfile, String> getAccountsCache() {
            return mAccountsCache;
        }

        public MailThreadsCache getMailThreadsCache() {
            return mMailThreadsCache;
        }

        public MetaThreadsCache getMetaThreadsCache() {
            return mMetaThreadsCache;
        }

        public MailMessageCacheMap getMailHeadersCache() {
            return mMailHeadersCache;
        }

        public MailThreadRepresentationCache getMailThreadRepresentationCache() {
            return mMailThreadRepresentationCache;
        }

        /**
         * Clears this layer only; clearCache also empties the DAO cache.
         */
        void clear() {
            mFoldersCache.clear();
            mFiltersCache.clear();
            mAccountsCache.clear();
            mMailThreadsCache.clear();
            mMetaThreadsCache.clear();
            mMailHeadersCache.clear();
            mMailThreadRepresentationCache.clear();
        }
    }

    /**
     * Objects by their DAO id, in the order they came.
     */
    public static class MapCache<T, ID> implements DoubledObjectCache.Mirror<T, ID> {
        /**
         * LinkedHashMap keeps first-insertion order: putting an existing id again replaces its
         * object but keeps its place.
         */
        private final Map<ID, T> mItems = new LinkedHashMap<>();

        @Override
        public synchronized void put(ID id, T object) {
            mItems.put(id, object);
        }

        @Override
        public synchronized void remove(ID id) {
            mItems.remove(id);
        }

        @Override
        public synchronized void clear() {
            mItems.clear();
        }

        public synchronized T get(ID id) {
            return mItems.get(id);
        }

        public synchronized List<T> getAll() {
            // A copy, so callers can iterate it while other threads change the cache.
            return new ArrayList<>(mItems.values());
        }
    }

    /**
     * Threads by row id, read by their thread id.
     */
    public static class MailThreadsCache implements DoubledObjectCache.Mirror<MailThread, Integer> {
        /**
         * Keyed by row id because that is the id the DAO cache hands the mirror; lookups by thread
         * id therefore scan every value.
         */
        private final Map<Integer, MailThread> mByRowId = new HashMap<>();

        @Override
        public synchronized void put(Integer rowId, MailThread thread) {
            mByRowId.put(rowId, thread);
        }

        @Override
        public synchronized void remove(Integer rowId) {
            mByRowId.remove(rowId);
        }

        @Override
        public synchronized void clear() {
            mByRowId.clear();
        }

        /**
         * Linear in the number of cached threads; a null threadId matches nothing, and when
         * several threads share the id whichever the HashMap yields first is returned.
         */
        public synchronized MailThread get(String threadId) {
            for (MailThread thread : mByRowId.values()) {
                if (thread.getId() != null && thread.getId().equals(threadId)) {
                    return thread;
                }
            }
            return null;
        }
    }
    //endregion

    //region observers

    public void registerObserver(ResourceObserver observer) {
        mResourceObservers.add(observer);
    }

    public void unregisterObserver(ResourceObserver observer) {
        mResourceObservers.remove(observer);
    }

    /**
     * Drops both plain resource observers and the ContentObserver wrappers; a later release of a
     * ContentObserver then finds nothing to unregister.
     */
    public void unregisterAll() {
        mResourceObservers.clear();
        synchronized (mContentObservers) {
            mContentObservers.clear();
        }
    }

    /**
     * Tells the observers of the uri's content type (as the content provider reports it) and the
     * content resolver that the data changed, on the main thread (posted there when called off it).
     */
    @Override
    public void notifyResourceChanged(Uri uri) {
        // Off the main thread the call reposts itself, so observers are only called on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postResourceChanged(uri);
            return;
        }
        for (ResourceObserver observer : getObservers(uri)) {
            observer.onChanged();
        }
        // Also tells the platform ContentResolver, reaching cursors and observers registered there
        // rather than with this manager.
        mContext.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public void notifyResourceInvalidated(final Uri uri) {
        // Invalidation reaches only this manager's observers, not the ContentResolver; off the
        // main thread it reposts itself like notifyResourceChanged.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyResourceInvalidated(uri);
                }
            });
            return;
        }
        for (ResourceObserver observer : getObservers(uri)) {
            observer.onInvalidated();
        }
    }

    /**
     * {@link #notifyResourceChanged} from any thread.
     */
    public void postResourceChanged(final Uri uri) {
        // Posts even when already on the main thread, so the notification runs after the current
        // message of the main looper finishes.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceChanged(uri);
            }
        });
    }

    /**
     * The observers of the table the uri names (".../account/<login>/mail_message",
     * ".../push_filter_item/<id>"): the content types end in the table's name. The content
     * provider's getType knows only its query uris.
     */
    private List<ResourceObserver> getObservers(Uri uri) {
        // Example: an observer type ending in ".mail_message" gives "mail_message", which is one
        // of the segments of .../account/<login>/mail_message; a type with no dot is compared
        // whole, since lastIndexOf gives -1.
        List<String> segments = uri.getPathSegments();
        List<ResourceObserver> result = new ArrayList<>();
        for (ResourceObserver observer : mResourceObservers) {
            for (String type : observer.getObserverTypes()) {
                if (segments.contains(type.substring(type.lastIndexOf('.') + 1))) {
                    result.add(observer);
                    // One matching type is enough; the break keeps an observer from being listed
                    // twice.
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void observe(final ContentObserver observer) {
        // Change and invalidation both become onContentChanged, so a ContentObserver cannot tell
        // them apart.
        ResourceObserver resourceObserver = new ResourceObserver(observer.getContentTypes()) {
            @Override
            public void onChanged() {
                observer.onContentChanged();
            }

            @Override
            public void onInvalidated() {
                observer.onContentChanged();
            }
        };
        synchronized (mContentObservers) {
            // The wrapper is remembered so release can find it later.
            mContentObservers.put(observer, resourceObserver);
        }
        registerObserver(resourceObserver);
    }

    @Override
    public void release(ContentObserver observer) {
        ResourceObserver resourceObserver;
        synchronized (mContentObservers) {
            // Removing under the lock makes a second release of the same observer do nothing.
            resourceObserver = mContentObservers.remove(observer);
        }
        if (resourceObserver != null) {
            unregisterObserver(resourceObserver);
        }
    }
    //endregion

    //region accounts

    /**
     * The stored accounts; read from the database until the initialization has filled the cache.
     */
    @Override
    public List<MailboxProfile> getAccounts() {
        // An empty cache before start-up ends means not filled yet, so the database is read; after
        // it, an empty cache means no stored accounts.
        List<MailboxProfile> accounts = mCache.getAccountsCache().getAll();
        return accounts.isEmpty() && !isInitialized() ? getAccountsFromDB() : accounts;
    }

    @Override
    public MailboxProfile getAccount(String login) {
        // A linear search over getAccounts, so before start-up it may read the database.
        for (MailboxProfile profile : getAccounts()) {
            if (profile.getLogin().equals(login)) {
                return profile;
            }
        }
        return null;
    }

    @Override
    public boolean isAccountAuthorized(String login) {
        return !MailboxProfile.isUnauthorized(login, Authenticator.getAccountManagerWrapper(mContext));
    }

    /**
     * Unlike {@link #setAccount}, refuses a profile that is not signed in.
     */
    @Override
    public void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException {
        // checkAccess throws before setAccount runs, so a refused profile leaves the context, the
        // preferences and the listeners untouched.
        new AuthAccess(mContext, new BaseMailboxContext(profile)).checkAccess();
        setAccount(profile);
    }

    /**
     * First and last name from the account's user data, where the loaded profile and the user's
     * own edits store them; null when none is stored.
     */
    @Override
    public String getAccountFullName(String login) {
        if (login == null) {
            return null;
        }
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(mContext);
        Account account = new Account(login, "com.my.mail");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        // Example: first name "Ann" and no last name give "Ann " trimmed to "Ann"; neither gives "
        // ", trimmed to empty and so null.
        String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return fullName.isEmpty() ? null : fullName;
    }

    /**
     * Unread messages of the account's inbox, as last synced.
     */
    @Override
    public int getAccountUnreadCount(String login) {
        // Folder id 0 is the inbox, as in the constructor; an account whose inbox is not cached
        // counts 0.
        MailBoxFolder inbox = mCache.getFoldersCache().get(0L, login);
        return inbox == null ? 0 : inbox.getUnreadMessagesCount();
    }

    /**
     * The domains of the stored accounts' logins, lower case.
     */
    public Set<String> getDomains() {
        Set<String> domains = new HashSet<>();
        for (MailboxProfile profile : getAccounts()) {
            String domain = Authenticator.getDomainFromLogin(profile.getLogin());
            // Logins with no domain add nothing.
            if (!domain.isEmpty()) {
                domains.add(domain);
            }
        }
        return domains;
    }

    public int getAccountsUnreadCount() {
        // Sums inbox counts only; an account without a cached inbox adds 0.
        int count = 0;
        for (MailboxProfile profile : getAccounts()) {
            count += getAccountUnreadCount(profile.getLogin());
        }
        return count;
    }

    @Override
    public <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... args) {
        MailboxProfile profile = getAccount(login);
        // A fresh context for that account, so the answer does not depend on which account is
        // current; an unknown login gives false.
        return profile != null && new BaseMailboxContext(profile).isFeatureSupported(feature, args);
    }

    /**
     * Whether an account of the mail's own kind (not one signed in through another provider) is
     * stored.
     */
    public boolean hasMyComAccount(Context context) {
        for (MailboxProfile profile : getAccounts()) {
            // Profiles with no type are skipped.
            if (profile.getType() != null && !profile.getType().isOAuth()) {
                return true;
            }
        }
        return false;
    }

    public void setUpSessionInBrowser() {
        // Nothing happens while no profile is selected.
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile != null) {
            profile.setUpSessionInBrowser(mContext);
        }
    }

    /**
     * Runs the work of a logout: executors of its own, since it stops the request arbiter (the
     * located executors) while it tears the account down.
     */
    protected CommandExecutors getLogoutExecutorSelector() {
        return mLogoutExecutors;
    }

    /**
     * Forgets the logged out account's cached data before its profile goes away.
     */
    protected void onLogout(MailboxContext context) {
        MailboxProfile profile = context.getProfile();
        if (profile != null) {
            // The filters cache stops being tied to any account.
            mCache.getFiltersCache().setAccountName(null);
            // Removal goes through the DAO cache, which has the accounts cache registered as its
            // mirror for profiles, keyed by login.
            mOriginalCache.remove(MailboxProfile.class, profile.getLogin());
        }
    }

    protected void clearContactShortcuts() {
        // ShortcutManager exists from API 25 (N_MR1); older systems have no dynamic shortcuts to
        // remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = mContext.getSystemService(ShortcutManager.class);
            if (manager != null) {
                manager.removeAllDynamicShortcuts();
            }
        }
    }
    //endregion

    //region access

    public MailboxAccessChecker getAccessChecker() {
        // A new checker on each call, over a copy of the current context.
        return new MailboxAccessChecker(mContext, getMailboxContext(), this);
    }

    public void checkPinAccess() throws AccessibilityException {
        getAccessChecker().checkPinAccess();
    }

    public void checkPermissionsAccess(Permission permission) throws AccessibilityException {
        getAccessChecker().checkPermissions(permission);
    }

    @Override
    public boolean hasInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service or no active network counts as offline.
        return network != null && network.isConnected();
    }

    /**
     * Runs use case actions with the holder, handing failed checks to it.
     */
    private UseCaseAccessor createAccessor(final AccessCallBackHolder holder) {
        return new UseCaseAccessor() {
            @Override
            public void access(AccessibilityAction action) {
                // The specific refusals are caught before the general AccessibilityException so
                // each reaches its own holder callback; any other refusal is logged and reported
                // through onAccessibilityException.
                try {
                    action.access(holder);
                } catch (AuthAccess.AuthAccessException e) {
                    holder.onAuthAccessDenied(e.getProfile());
                } catch (PinAccess.PinAccessException e) {
                    holder.onPinAccessDenied();
                } catch (MailboxAccessChecker.FolderAccessException e) {
                    holder.onFolderAccessDenied(e.getFolder());
                } catch (AccessibilityException e) {
                    LOG.e("access failed for " + action, e);
                    holder.onAccessibilityException();
                }
            }
        };
    }
    //endregion

    //region use cases

    @Override
    public LoadItemsUseCase<Long, List<MailListItem<?>>> loadCommonMailList(AccessCallBackHolder holder, Long folderId,
                                                                           boolean forceToNetwork) {
        UseCaseAccessor accessor = createAccessor(holder);
        // Network loads come from the entity loader, cache reads from MailListCacheLoaderDelegate;
        // both run their checks through the same accessor, so refusals reach this call's holder.
        return new LoadItemsUseCase<>(this, BaseEntityManager.LIMIT_FOR_ONE_PAGE, folderId, forceToNetwork,
                new BaseEntityRepository<>(accessor, getMailEntitiesLoader(), this, new MailListCacheLoaderDelegate(accessor)));
    }

    /**
     * Reads the common list (messages, threads and meta threads together) of a folder from the
     * cache; the unread count is the folder's.
     */
    private class MailListCacheLoaderDelegate implements CacheLoaderDelegate<Long, List<MailListItem<?>>> {
        private final UseCaseAccessor mAccessor;

        MailListCacheLoaderDelegate(UseCaseAccessor accessor) {
            mAccessor = accessor;
        }

        @Override
        public String[] getContentTypes() {
            return getMailEntitiesLoader().getContentTypes();
        }

        @Override
        public void load(final Long folderId, boolean allowMetaThreads, final int limit,
                         final Listener<List<MailListItem<?>>> listener) {
            mAccessor.access(new AccessibilityAction() {
                @Override
                public void access(final AccessCallBackHolder holder) throws AccessibilityException {
                    // The cache read runs through the accessor, so a refused check ends in a
                    // holder callback and the listener is not called.
                    getMailEntitiesLoader().getFromCache(folderId)
                            .withAccessCallBack(holder)
                            .limit(limit)
                            .load()
                            .observe(ThreadSchedulers.mainThread(), new ArbiterCallback<List<MailListItem<?>>>() {
                                @Override
                                public void onDone(List<MailListItem<?>> items) {
                                    MailBoxFolder folder = getFolder(holder, folderId);
                                    // A folder not cached yet counts 0 unread.
                                    long unreadCount = folder == null ? 0 : folder.getUnreadMessagesCount();
                                    // Example: an unknown folder with no cached items gives unread
                                    // 0, onServer false and state (false, false, false); a known
                                    // folder with 10 messages and none cached gives onServer true
                                    // while the first flag stays false.
                                    boolean onServer = folder != null ? folder.getMessagesCount() > 0 : !items.isEmpty();
                                    listener.onLoaded(unreadCount, items, ConcreteCacheLoaderDelegate.hasMoreItems(limit, items, folder),
                                            new MailItemListState(!items.isEmpty(), onServer, unreadCount > 0));
                                }
                            });
                }
            });
        }
    }

    @Override
    public LoadConcreteListUseCase<MailMessage, Long> loadMessages(AccessCallBackHolder holder, Long folderId, boolean forceToNetwork) {
        // Each use case is built anew with an accessor bound to the given holder.
        return new LoadConcreteListUseCase<>(this, createAccessor(holder), this, getMessagesLoader(),
                BaseEntityManager.LIMIT_FOR_ONE_PAGE, folderId, forceToNetwork);
    }

    @Override
    public LoadConcreteListUseCase<MailMessage, String> loadMessagesInThread(AccessCallBackHolder holder, String threadId,
                                                                            boolean forceToNetwork) {
        return new LoadConcreteListUseCase<>(this, createAccessor(holder), this, getThreadMessagesLoader(),
                BaseEntityManager.LIMIT_FOR_ONE_PAGE, threadId, forceToNetwork);
    }

    @Override
    public LoadConcreteListUseCase<MailThreadRepresentation, Long> loadRepresentationsInFolder(AccessCallBackHolder holder,
                                                                                               Long folderId, boolean forceToNetwork) {
        return new LoadConcreteListUseCase<>(this, createAccessor(holder), this, getThreadsLoader(),
                BaseEntityManager.LIMIT_FOR_ONE_PAGE, folderId, forceToNetwork);
    }

    @Override
    public LoadConcreteListUseCase<MailMessage, MailboxSearch> searchMessages(AccessCallBackHolder holder, MailboxSearch search,
                                                                              boolean forceToNetwork, boolean onlyUnread) {
        return new SearchMessagesUseCase(this, this, createAccessor(holder), BaseEntityManager.LIMIT_FOR_ONE_PAGE, search,
                forceToNetwork);
    }

    @Override
    public LoadRepresentationUseCase loadRepresentation(AccessCallBackHolder holder, long folderId, String threadId) {
        return new LoadRepresentationUseCase(this, this, createAccessor(holder), folderId, threadId);
    }

    @Override
    public LoadHeaderInfoUseCase loadHeaderInfo(AccessCallBackHolder holder, HeaderInfo info) {
        return new LoadHeaderInfoUseCase(this, this, createAccessor(holder), info);
    }

    @Override
    public LoadAccountsUseCase loadAccounts(AccessCallBackHolder holder) {
        return new LoadAccountsUseCase(this, this, createAccessor(holder));
    }

    @Override
    public CalculateCounterUseCase calculateUnreadCounter(AccessCallBackHolder holder) {
        return new CalculateCounterUseCase(this, this);
    }

    @Override
    public LoadFoldersUseCase loadFolders(AccessCallBackHolder holder, boolean fullSync) {
        return new LoadFoldersUseCase(this, this, createAccessor(holder), fullSync);
    }
    //endregion

    //region folders and messages

    /**
     * Syncs the folder list of the current account.
     */
    @Override
    public void refreshFolders() {
        // ensureExistingFolderSelected runs after the sync whether it succeeded or failed, since
        // submitRequest calls the listener in both cases.
        submitRequest(new FolderSyncCommand(mContext, getMailboxContext()), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                ensureExistingFolderSelected();
            }
        });
    }

    /**
     * Goes to the inbox when the selected folder is gone from the synced folder list.
     */
    protected void ensureExistingFolderSelected() {
        long folderId = getCurrentFolderId();
        FoldersCache folders = mCache.getFoldersCache();
        // Negative ids are not checked, and an empty folder cache means the list is not synced
        // yet, so neither leads to folderNotExists; only a synced list lacking the id does.
        if (folderId >= 0 && !folders.getAll().isEmpty() && folders.getForCurrentAccount(folderId) == null) {
            folderNotExists();
        }
    }

    /**
     * Loads the first page of the folder's messages from the server.
     */
    @Override
    public void syncFolderMessages(long folderId) {
        // Offset 0 and one page, as a background request with no completion listener.
        submitRequest(new FolderLoadCommand(mContext, new LoadMailsParams<>(getMailboxContext(), folderId, 0,
                BaseEntityManager.LIMIT_FOR_ONE_PAGE), RequestInitiator.BACKGROUND));
    }

    /**
     * @return the folder's unread messages as last synced; 0 for a folder not known yet
     */
    @Override
    public int computeFolderCounter(AccessCallBackHolder holder, long folderId) throws AccessibilityException {
        // Throws before reading anything when the data manager may not be used.
        getAccessChecker().checkDataManagerAccess();
        MailBoxFolder folder = getFolder(holder, folderId);
        return folder == null ? 0 : folder.getUnreadMessagesCount();
    }

    @Override
    public MailMessage getMessageFromCache(String account, String messageId) {
        return mCache.getMailHeadersCache().get(account, messageId);
    }

    @Override
    public boolean isMetaThreadEnabled() {
        return ThreadPreferenceActivity.isMetaThreadsEnabled(mContext, mMailboxContext.getProfile());
    }

    /**
     * Archiving is offered for accounts signed in through Google that have the "All mail" folder.
     */
    @Override
    public boolean needArchiveAction() {
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile == null) {
            return false;
        }
        boolean hasAllMailFolder = false;
        for (MailBoxFolder folder : mCache.getFoldersCache().getAll()) {
            // Any cached folder being All mail sets the flag; |= keeps it set once found.
            hasAllMailFolder |= ContextualMailBoxFolder.isAllMail(folder.getId());
        }
        // A profile with no type is passed on as the string "null".
        return isFeatureSupported(MailFeature.GOOGLE_ARCHIVE_ACTION,
                new MailFeature.GoogleArchiveParams(hasAllMailFolder, String.valueOf(profile.getType())));
    }

    /**
     * Archiving a message of "All mail" leaves it there, so that folder keeps deleting first.
     */
    public boolean showArchiveActionInCurrentFolder() {
        return needArchiveAction() && !ContextualMailBoxFolder.isAllMail(getCurrentFolderId());
    }

    /**
     * A folder's pushes are filtered when the account's push filter for that folder is off.
     */
    @Override
    public boolean shouldNotificationBeFiltered(String folderId, String email) {
        Dao<PushFilterEntity, Long> dao = MailContentProvider.getDao(mContext, PushFilterEntity.class);
        // No DAO or no folder id means nothing is filtered.
        if (dao == null || folderId == null) {
            return false;
        }
        try {
            // The folder id must be numeric; Long.valueOf otherwise throws NumberFormatException,
            // caught below.
            PushFilterEntity filter = dao.queryBuilder().where()
                    .eq(PushFilterEntity.COL_NAME_ACCOUNT, email).and()
                    .eq(PushFilterEntity.COL_NAME_ITEM_TYPE, PushFilter.Type.FOLDER).and()
                    .eq("id", Long.valueOf(folderId))
                    .queryForFirst();
            // No stored filter lets the folder's pushes through; only a filter switched off blocks
            // them.
            return filter != null && !filter.getState();
        } catch (SQLException | NumberFormatException e) {
            // On a query error or non-numeric id the push is not filtered.
            LOG.e("Cannot read the push filter of folder " + folderId, e);
            return false;
        }
    }

    @Override
    public PushFilterEditor getPushFilterEditor() {
        return new PushFilterEditor(this);
    }

    /**
     * Stores (or drops) the current account's filter that silences pushes from the address.
     */
    @Override
    public void muteAddressNotification(String email, boolean mute, final Callback<OnCompleteListener> callback) {
        // The filter is stored for the login active at the time of the call.
        submitRequest(new ChangeLocalNotificationFilterDbCmd(mContext,
                new ChangeLocalNotificationFilterDbCmd.FilterParams(getActiveLogin(), email, mute)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // The callback runs when the command ends, done or failed, since submitRequest
                // calls the listener in both cases; it does not say which.
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener listener) {
                        listener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Splits the address list and marks the addresses the current account has muted.
     */
    @Override
    public void loadAddressesModel(String addresses, final Callback<LoadAddressesListener> callback) {
        final LoadAddressesCmd command = new LoadAddressesCmd(addresses);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // A null result becomes an empty list, so listeners never get null.
                final List<AddressViewModel> result = command.getResult() == null
                        ? Collections.<AddressViewModel>emptyList() : command.getResult();
                callback.handle(new Call<LoadAddressesListener>() {
                    @Override
                    public void call(LoadAddressesListener listener) {
                        listener.onCompleted(result);
                    }
                });
            }
        });
    }

    private class LoadAddressesCmd extends Command<String, List<AddressViewModel>> {

        LoadAddressesCmd(String addresses) {
            super(addresses);
        }

        @Override
        protected List<AddressViewModel> onExecute(CommandExecutors executors) {
            Set<String> muted = new HashSet<>();
            Dao<LocalNotificationFilter, Integer> dao = MailContentProvider.getDao(mContext, LocalNotificationFilter.class);
            // Without a DAO, or when the query fails, no address is marked muted.
            if (dao != null) {
                try {
                    for (LocalNotificationFilter filter : dao.queryForEq(LocalNotificationFilter.COL_NAME_ACCOUNT, getActiveLogin())) {
                        // Sender names are later matched against the parsed address exactly,
                        // letter case included.
                        muted.add(filter.getSenderName());
                    }
                } catch (SQLException e) {
                    LOG.e("Cannot read muted addresses", e);
                }
            }
            List<AddressViewModel> result = new ArrayList<>();
            // Null params are tokenized as an empty string, giving an empty list.
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(getParams() == null ? "" : getParams())) {
                String email = token.getAddress();
                // A missing name becomes empty, and the display text then falls back to the
                // address.
                String name = token.getName() == null ? "" : token.getName();
                result.add(new AddressViewModel(email, name, TextUtils.isEmpty(name) ? email : name,
                        token.toString(), muted.contains(email)));
            }
            return result;
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            // Runs on the executor that CommandExecutors gives for "DATABASE".
            return executors.getSingleCommandExecutor("DATABASE");
        }
    }
    //endregion

    //region prefetch

    private static final int PREFETCH_COUNT = 3;

    /**
     * Loads the bodies of the given messages of the current account in the background, so they
     * open without waiting.
     */
    public void prefetchMailContents(List<String> messageIds) {
        // The holder has no callbacks and every result goes to a callback that drops it.
        AccessCallBackHolder holder = new AccessCallBackHolder(null, null);
        Callback<GetMailMessageContentListener> ignore = new Callback<GetMailMessageContentListener>() {
            @Override
            public void handle(Call<GetMailMessageContentListener> onResult) {
            }
        };
        for (String id : messageIds) {
            try {
                // The first refused access ends the loop: with ids [a, b, c] and b refused, c is
                // not tried.
                getMailMessage(holder, id, ignore, RequestInitiator.BACKGROUND);
            } catch (AccessibilityException e) {
                LOG.d("prefetch of " + id + " not allowed now");
                return;
            }
        }
    }

    /**
     * After new mail came to the folder, prefetches the newest messages.
     */
    public void prefetchOnCheckNew(Long folderId) {
        List<String> ids = new ArrayList<>();
        // PREFETCH_COUNT, 3, is passed to the header cache as the limit.
        for (MailMessage message : mCache.getMailHeadersCache().getAll(folderId, PREFETCH_COUNT)) {
            ids.add(message.getId());
        }
        prefetchMailContents(ids);
    }

    /**
     * A thread was opened: prefetches its messages.
     */
    public void onThreadLoaded(String threadId) {
        List<String> ids = new ArrayList<>();
        for (MailMessage message : mCache.getMailHeadersCache().getAllInThread(threadId)) {
            ids.add(message.getId());
            // Stops once PREFETCH_COUNT ids are collected.
            if (ids.size() == PREFETCH_COUNT) {
                break;
            }
        }
        prefetchMailContents(ids);
    }

    /**
     * A message was shown: prefetches the messages next to it in its folder, where the reader
     * goes on.
     */
    public void onEmailBodyLoaded(MailMessageContent content) {
        // Only the active account is searched; a body whose header is not cached prefetches
        // nothing.
        MailMessage header = getMessageFromCache(getActiveLogin(), content.getId());
        if (header == null) {
            return;
        }
        List<MailMessage> folder = mCache.getMailHeadersCache().getAll(header.getFolderId());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < folder.size(); i++) {
            if (folder.get(i).getId().equals(content.getId())) {
                // j takes only i - 1 and i + 1: for the first message of a 3-message folder, j =
                // -1 is skipped and j = 1 is added.
                for (int j = i - 1; j <= i + 1; j += 2) {
                    if (j >= 0 && j < folder.size()) {
                        ids.add(folder.get(j).getId());
                    }
                }
                // Stops at the first message with a matching id.
                break;
            }
        }
        prefetchMailContents(ids);
    }
    //endregion

    //region app lifecycle

    /**
     * Back in the app: the folder list (and its counters) of the current account is synced again.
     */
    @Override
    public void onForeground(Activity newActivity) {
        // Skipped before start-up ends or while no account is selected, since the folder sync
        // needs the current account.
        if (isInitialized() && mMailboxContext.getProfile() != null) {
            refreshFolders();
        }
    }

    /**
     * The app left the screen: new mail is polled for from now on.
     */
    @Override
    public void onBackground(Activity oldActivity) {
        // Called each time the app leaves the screen.
        scheduleLocalPushPolling();
    }

    /**
     * Schedules the polling for new mail anew with the given configuration.
     */
    public abstract void updateLocalPushPollingPeriod(@NonNull Configuration configuration);
    //endregion
}
