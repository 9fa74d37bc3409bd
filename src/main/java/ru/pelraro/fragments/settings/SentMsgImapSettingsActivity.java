/*
 * Builds a preference screen with one save-sent-messages checkbox per account whose mailbox
 * supports that feature. Each checkbox is stored in default shared preferences under a key made
 * from the login. isSaveSentEnabled reads that key for other code and treats a missing value as
 * enabled. Each change is reported to analytics with the login's domain and the new value.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.my.mail.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class SentMsgImapSettingsActivity extends BaseAccountPreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    @Override
    protected String getTitleText() {
        return getString(R.string.save_sent_messages_imap_setting);
    }

    @Override
    protected void addPreferences(PreferenceScreen preferenceScreen, MailboxProfile profile, int index) {
        final boolean saveSentMessagesSettings = CommonDataManager.from(this).
                isFeatureSupported(profile.getLogin(), MailFeature.SAVE_SENT_MESSAGES_SETTINGS);

        if (saveSentMessagesSettings) {
            PreferenceCategory category = new PreferenceCategory(this);
            // Only the first category added uses the layout without a top gap. With two supporting
            // accounts, the second gets the normal layout.
            if (preferenceScreen.getPreferenceCount() == 0) {
                category.setLayoutResource(R.layout.pref_category_without_top);
            }
            category.setTitle(profile.getLogin());
            preferenceScreen.addPreference(category);

            CheckBoxPreference settingPreference = new CheckBoxPreference(this);
            settingPreference.setKey(getPreferenceKey(profile));
            // The default mirrors the stored value, which is true when nothing is stored yet.
            settingPreference.setDefaultValue(isSaveSentEnabled(getApplicationContext(), profile.getLogin()));
            settingPreference.setOnPreferenceChangeListener(this);
            settingPreference.setTitle(getString(R.string.save_sent_messages_imap_setting));
            category.addPreference(settingPreference);
        }
    }

    private static String getPreferenceKey(MailboxProfile profile) {
        return buildPreferenceKey(profile.getLogin());
    }

    public static String buildPreferenceKey(String login) {
        return "imap_save_sent_messages_" + login;
    }

    public static boolean isSaveSentEnabled(Context context, String login) {
        // Returns true when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(buildPreferenceKey(login), true);
    }

    @Override
    @Analytics
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Always returns true, so the new checkbox value is persisted. The analytics call does not
        // affect that.
        Map<String, String> values = new LinkedHashMap<>();
        PreferenceDomainEvaluator preferenceEvaluator = new PreferenceDomainEvaluator();
        values.put("domain", String.valueOf(preferenceEvaluator.extractDomain(preference)));
        boolean enabled = preferenceEvaluator.isEnabled();
        values.put("value", String.valueOf(newValue));
        // Tracks only when this activity is not AnalyticsAware and the evaluator reports not
        // enabled. isEnabled always returns false.
        if (!((Object) this instanceof AnalyticsAware) && !enabled) {
            AnalyticsTracker.from(this).trackEvent("Settings_imap_sent_Event", values);
        }
        return true;
    }

    public static class PreferenceDomainEvaluator implements AnalyticsEvaluator {

        @Override
        public String evaluate(Object preference) {
            return extractDomain((Preference) preference);
        }

        public String extractDomain(Preference preference) {
            String key = preference.getKey();
            String[] split = key.split("@");
            if (split.length == 2) {
                return split[split.length - 1];
            } else {
                throw new IllegalArgumentException("splitResult : " + Arrays.toString(split) + "; key : " + key);
            }
        }

        public boolean isEnabled() {
            return false;
        }
    }
}
