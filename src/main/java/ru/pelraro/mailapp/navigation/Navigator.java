/*
 * Contract for turning a url into an asynchronous navigation result.
 */
package ru.pelraro.mailapp.navigation;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.CommandFuture;

public interface Navigator {
    CommandFuture<NavigationResult> navigate(@NonNull String url);
}
