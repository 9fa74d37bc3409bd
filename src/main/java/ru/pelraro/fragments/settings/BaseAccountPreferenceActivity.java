package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A settings screen with one block of preferences per account: the subclass adds each account's
 * preferences to the screen, the accounts in the order the app keeps them.
 */
public abstract class BaseAccountPreferenceActivity extends BaseSettingsActivity {

    protected abstract String getTitleText();

    protected abstract void addPreferences(PreferenceScreen preferenceScreen, MailboxProfile profile, int index);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleText());
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        List<MailboxProfile> accounts = CommonDataManager.from(this).getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            addPreferences(preferenceScreen, accounts.get(i), i);
        }
        setPreferenceScreen(preferenceScreen);
    }
}
