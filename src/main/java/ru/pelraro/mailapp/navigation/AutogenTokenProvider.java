package ru.pelraro.mailapp.navigation;

import android.support.annotation.Nullable;

/**
 * Hands out the autogen token that clicker links carry for an account.
 */
public interface AutogenTokenProvider {

    @Nullable
    String getToken(String login);

    void refreshToken(String login);
}
