package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * One account of the account switcher: the profile, its display name, unread counter and whether
 * it is signed in.
 */
public class AccountItem {

    @NonNull
    private final MailboxProfile mProfile;
    private final String mName;
    private final int mCounter;
    private final boolean mChecked;
    private final boolean mEnabled;

    public AccountItem(@NonNull MailboxProfile profile, String name, int counter, boolean authorized) {
        mProfile = profile;
        mName = name;
        mCounter = counter;
        mChecked = false;
        mEnabled = authorized;
    }

    public AccountItem(@NonNull MailboxProfile profile, int counter, boolean checked, boolean enabled) {
        mProfile = profile;
        mName = profile.getLogin();
        mCounter = counter;
        mChecked = checked;
        mEnabled = enabled;
    }

    @NonNull
    public MailboxProfile getProfile() {
        return mProfile;
    }

    public String getLogin() {
        return mProfile.getLogin();
    }

    /**
     * Falls back to the login when the account has no full name.
     */
    public String getName() {
        return mName == null || mName.isEmpty() ? getLogin() : mName;
    }

    public int getCounter() {
        return mCounter;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isUnauthorized() {
        return !mEnabled;
    }
}
