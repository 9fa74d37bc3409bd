package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.my.mail.R;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Thread settings of the accounts: whether an account's mail is shown as threads and whether its
 * incoming mail is grouped into meta threads. Both flags live in the default shared preferences
 * under keys made of the login. The screen shows one threads switch per account; a change goes
 * through the data manager's threads option, as the thread plate's does.
 */
public class ThreadPreferenceActivity extends BaseAccountPreferenceActivity {

    static final String PREF_KEY_THREADS_PREFIX = "prefs_key_threads_enabled_";
    static final String PREF_KEY_META_THREADS_PREFIX = "prefs_key_meta_threads_enabled_";

    @Override
    protected String getTitleText() {
        return getString(R.string.settings_threads);
    }

    @Override
    protected void addPreferences(PreferenceScreen preferenceScreen, final MailboxProfile profile, int index) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(profile.getLogin());
        preferenceScreen.addPreference(category);
        CheckBoxPreference threads = new CheckBoxPreference(this);
        threads.setKey(getThreadPreferenceKey(profile));
        threads.setDefaultValue(isThreadsEnabled(this, profile));
        threads.setTitle(R.string.settings_threads);
        threads.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CommonDataManager.from(ThreadPreferenceActivity.this)
                        .updateThreadsOptionGlobally(profile.getLogin(), (Boolean) newValue, null);
                return true;
            }
        });
        category.addPreference(threads);
    }

    public static String getThreadPreferenceKey(MailboxProfile profile) {
        return PREF_KEY_THREADS_PREFIX + profile.getLogin();
    }

    public static String getMetaThreadsPreferenceKey(String login) {
        return PREF_KEY_META_THREADS_PREFIX + login;
    }

    /**
     * Threads are on for an account until its setting turns them off; no account has none.
     */
    public static boolean isThreadsEnabled(Context context, String login) {
        return login != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_KEY_THREADS_PREFIX + login, true);
    }

    public static boolean isThreadsEnabled(Context context, MailboxProfile profile) {
        // Threads are the mail service's: an IMAP account lists plain messages.
        return profile != null && new BaseMailboxContext(profile).isFeatureSupported(MailFeature.THREADS)
                && isThreadsEnabled(context, profile.getLogin());
    }

    /**
     * Meta threads are off for an account until they are turned on.
     */
    public static boolean isMetaThreadsEnabled(Context context, MailboxProfile profile) {
        return profile != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getMetaThreadsPreferenceKey(profile.getLogin()), false);
    }

    public static boolean isMetaThreadsEnabled(Context context) {
        String login = CommonDataManager.getLastActiveProfileLogin(context);
        return login != null && isMetaThreadsEnabled(context, new MailboxProfile(login));
    }

    /**
     * The thread plate's action: threads on for the current account, on the server too.
     */
    public static void handleThreadPlate(Context context) {
        CommonDataManager.from(context).updateThreadsOptionGlobally(
                CommonDataManager.getLastActiveProfileLogin(context), true, null);
    }

    public static void enableMetaThreads(Context context) {
        CommonDataManager.from(context).setMetaThreadsEnabled(true,
                CommonDataManager.getLastActiveProfileLogin(context), new DataManager.MetaThreadsOptionChangeListener() {
                    @Override
                    public void onUpdateOptionFailed() {
                    }

                    @Override
                    public void onStateChanged(boolean enabled) {
                    }
                });
    }
}
