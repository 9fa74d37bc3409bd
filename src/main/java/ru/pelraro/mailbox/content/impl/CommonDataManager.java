package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.utils.Locator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The part of the data manager every implementation shares: the current mailbox context, the
 * last active login, running requests and the listeners told of context changes.
 */
@LogConfig(logLevel = Level.D, logTag = "CommonDataManager")
public abstract class CommonDataManager implements DataManager {

    private static final Log LOG = Log.getLog(CommonDataManager.class);

    static final String PREF_CUR_ACCOUNT_LOGIN = "cur_account_login";
    static final String PREF_PRIVACY_POLICY_ACCEPTANCE_DATE = "privacy_policy_acceptance_date";
    static final String PREF_CHECK_LOAD_ACTUAL_CONFIG_DELAY = "check_load_actual_config_delay";
    private static final long DEFAULT_CHECK_LOAD_ACTUAL_CONFIG_DELAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Marks the commands that make up the data manager's start-up.
     */
    public interface DataManagerInitializationCommand {
    }

    private final Application mContext;
    private final BaseMailboxContext mMailboxContext;
    private final List<ContextChangedListener> mContextChangedListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> mInitializedListeners = new ArrayList<>();
    private final Set<Command<?, ?>> mRunningRequests =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Command<?, ?>, Boolean>()));
    private volatile boolean mInitialized;

    protected CommonDataManager(Application context, String login) {
        mContext = context;
        MailboxProfile profile = null;
        if (BaseMailboxContext.isValidProfile(context, login)) {
            profile = BaseMailboxContext.from(new Account(login, "com.my.mail"), context).getProfile();
        }
        mMailboxContext = new BaseMailboxContext(profile);
    }

    public static CommonDataManager from(Context context) {
        return Locator.from(context).locate(CommonDataManager.class);
    }

    public static String getLastActiveProfileLogin(Context context) {
        return getPreferences(context).getString(PREF_CUR_ACCOUNT_LOGIN, null);
    }

    /**
     * How old, in milliseconds, the configuration may be before it is loaded again.
     */
    public static Long getCheckLoadActualConfigDelay(Context context) {
        return getPreferences(context).getLong(PREF_CHECK_LOAD_ACTUAL_CONFIG_DELAY,
                DEFAULT_CHECK_LOAD_ACTUAL_CONFIG_DELAY);
    }

    /**
     * @return null until the privacy policy has been accepted
     */
    public static Date getPrivacyPolicyAcceptanceDate(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.contains(PREF_PRIVACY_POLICY_ACCEPTANCE_DATE)
                ? new Date(preferences.getLong(PREF_PRIVACY_POLICY_ACCEPTANCE_DATE, 0L)) : null;
    }

    private static SharedPreferences getPreferences(Context context) {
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

    protected BaseMailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    @Override
    public String getActiveLogin() {
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    @Override
    public void setFolderId(long folderId) {
        mMailboxContext.setFolder(folderId);
    }

    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        return mMailboxContext.isFeatureSupported(feature, params);
    }

    /**
     * Makes the profile current and remembers it as the last active login; null clears it.
     */
    @Override
    public void setAccount(MailboxProfile profile) {
        LOG.d("setAccount " + profile);
        mMailboxContext.setProfile(profile);
        SharedPreferences.Editor editor = getPreferences(mContext).edit();
        if (profile == null) {
            editor.remove(PREF_CUR_ACCOUNT_LOGIN);
        } else {
            editor.putString(PREF_CUR_ACCOUNT_LOGIN, profile.getLogin());
        }
        editor.apply();
        notifyProfileChanged(profile);
    }

    protected void notifyProfileChanged(MailboxProfile profile) {
        MailboxContext context = getMailboxContext();
        for (ContextChangedListener listener : mContextChangedListeners) {
            listener.onContextChanged(context);
        }
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListeners.remove(listener);
    }

    @Override
    public void addInitializedListener(Runnable listener) {
        boolean runNow;
        synchronized (mInitializedListeners) {
            runNow = mInitialized;
            if (!runNow) {
                mInitializedListeners.add(listener);
            }
        }
        if (runNow) {
            listener.run();
        }
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    protected void onInitialized() {
        List<Runnable> listeners;
        synchronized (mInitializedListeners) {
            mInitialized = true;
            listeners = new ArrayList<>(mInitializedListeners);
            mInitializedListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    protected CommandExecutors getCommandExecutors() {
        return Locator.from(mContext).locate(CommandExecutors.class);
    }

    /**
     * Runs the command; the listener hears of it on the main thread once it is done, also when it
     * failed (its result then tells why). A cancelled command reports nothing.
     */
    protected <R> CommandFuture<R> submitRequest(final Command<?, R> command, final CommandCompleteListener listener) {
        mRunningRequests.add(command);
        CommandFuture<R> future = command.execute(getCommandExecutors());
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
        synchronized (mRunningRequests) {
            running = new ArrayList<>(mRunningRequests);
            mRunningRequests.clear();
        }
        for (Command<?, ?> command : running) {
            command.cancel();
        }
    }
}
