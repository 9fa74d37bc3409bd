/*
 * Lets Listener objects subscribe to show and hide notices and reports whether the registry is
 * active.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

public interface ListenerRegistry {

    interface Listener {
        void onShow();

        void onHide();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    boolean isActive();

}
