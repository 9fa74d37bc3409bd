/*
 * Builds the Bundles that a client app gets from getAccounts. toBundle(List) turns each
 * AccountInfo into a flat bundle under "accounts" next to status "ok". noAccounts, accessDenied
 * and error carry only a "status" string. Clients tell the cases apart by that string.
 */
package ru.pelraro.mailapp.service.oauth;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One account as handed to a client app, and the bundles getAccounts answers with: a "status" and,
 * when it is "ok", the "accounts" list, one bundle each.
 */
public class AccountInfo {

    private final String mLogin;
    @Nullable
    private final String mFirstName;
    @Nullable
    private final String mLastName;
    private final String mAvatarUrl;
    private final int mFlags;
    private final int mUnreadCount;
    @Nullable
    private final Date mCreated;
    @Nullable
    private final String mCustomAvatarUrl;
    private final String mActionSubtitle;

    public AccountInfo(String login, @Nullable String firstName, @Nullable String lastName, String avatarUrl, int flags,
                       int unreadCount, @Nullable Date created, @Nullable String customAvatarUrl, String actionSubtitle) {
        mLogin = login;
        mFirstName = firstName;
        mLastName = lastName;
        mAvatarUrl = avatarUrl;
        mFlags = flags;
        mUnreadCount = unreadCount;
        mCreated = created;
        mCustomAvatarUrl = customAvatarUrl;
        mActionSubtitle = actionSubtitle;
    }

    /**
     * An empty list still gives status "ok" with an empty "accounts" list. Only a call to
     * noAccounts gives "no_accounts".
     */
    public static Bundle toBundle(List<AccountInfo> accounts) {
        ArrayList<Bundle> list = new ArrayList<>();
        for (AccountInfo account : accounts) {
            list.add(account.toBundle());
        }
        // The status bundle is made first, and the list is added to it as a second key.
        Bundle result = status("ok");
        result.putParcelableArrayList("accounts", list);
        return result;
    }

    public static Bundle noAccounts() {
        return status("no_accounts");
    }

    public static Bundle accessDenied() {
        return status("access_denied");
    }

    public static Bundle error() {
        return status("error");
    }

    /**
     * Each status bundle holds one key, "status", so a client reads no other key unless the status
     * is "ok".
     */
    private static Bundle status(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        return bundle;
    }

    private Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("login", mLogin);
        // A null first or last name is stored with its key and a null value. That differs from the
        // creation date, whose key is left out.
        bundle.putString("first_name", mFirstName);
        bundle.putString("last_name", mLastName);
        bundle.putString("avatar_url", mAvatarUrl);
        bundle.putInt("flags", mFlags);
        bundle.putInt("unread_count", mUnreadCount);
        // No creation date is sent as a missing key.
        if (mCreated != null) {
            // Date.getTime gives milliseconds since the epoch, so a client rebuilds the date from
            // this long.
            bundle.putLong("created", mCreated.getTime());
        }
        bundle.putString("custom_avatar_url", mCustomAvatarUrl);
        bundle.putString("action_subtitle", mActionSubtitle);
        return bundle;
    }
}
