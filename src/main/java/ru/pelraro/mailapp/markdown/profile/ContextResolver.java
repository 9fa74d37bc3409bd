/*
 * Base class for pattern resolvers that need an Android Context and the active account.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class ContextResolver extends PatternResolver {

    private final Context context;

    public ContextResolver(final String pathPattern, final Context context) {
        super(pathPattern);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds a new Account from the active login on each call, so it follows login changes. It
     * returns null when no login is active, and each caller then falls back to its own default.
     */
    @Nullable
    protected Account getAccount() {
        final String activeLogin = CommonDataManager.from(getContext()).getActiveLogin();
        if (activeLogin != null) {
            return new Account(activeLogin, "com.my.mail");
        }
        return null;
    }

}
