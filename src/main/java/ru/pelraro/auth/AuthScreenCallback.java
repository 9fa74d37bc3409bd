package ru.pelraro.auth;

import android.content.Intent;

/**
 * The login screen as its fragments see it.
 */
public interface AuthScreenCallback {
    void handleIntent(Intent intent);

    /**
     * False while the screen rearranges its back stack; fragments start no transactions then.
     */
    boolean isTransactionAllowed();
}
