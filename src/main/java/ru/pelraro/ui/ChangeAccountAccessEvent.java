/*
 * Access event that switches the active account to the login carried in the owner activity's
 * intent and then completes. The owner fragment supplies the activity, and the event needs no call
 * handler of its own.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Makes the account named by the screen's intent ("account_login", as a notification sends it) the
 * current one. Without the extra, or for an unknown login, the current account stays.
 */
public class ChangeAccountAccessEvent extends FragmentAccessEvent<OwnerActivity, EmptyCallHandler> {

    private static final long serialVersionUID = 3877416230155908163L;

    public ChangeAccountAccessEvent(OwnerActivity owner) {
        super(owner);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        FragmentActivity activity = getOwnerOrThrow().getActivity();
        // A detached owner has no activity, and an activity may lack the extra; in either case
        // login stays null and only the completion runs.
        Intent intent = activity == null ? null : activity.getIntent();
        String login = intent == null ? null : intent.getStringExtra("account_login");
        if (login != null) {
            // logins are stored lowercased
            login = login.toLowerCase();
            CommonDataManager dataManager = getDataManagerOrThrow();
            // When the login is already active, nothing is set; otherwise the first account with
            // an equal login wins and the rest are not checked.
            if (!login.equals(dataManager.getActiveLogin())) {
                for (MailboxProfile profile : dataManager.getAccounts()) {
                    if (login.equals(profile.getLogin())) {
                        dataManager.setAccount(profile);
                        break;
                    }
                }
            }
        }
        // Called on every path, including a login with no matching account, so the event always
        // finishes whether or not the account changed.
        onEventComplete();
    }

    @NonNull
    @Override
    protected EmptyCallHandler getCallHandler(@NonNull OwnerActivity access) {
        return new EmptyCallHandler();
    }
}
