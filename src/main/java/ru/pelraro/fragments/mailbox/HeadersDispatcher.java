/*
 * Passes header results to a listener held through a weak reference, so the dispatcher does not
 * keep it alive. notifyListener always delivers an empty map and does not read its context; once
 * the listener is collected the call does nothing.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeadersDispatcher {

    public interface Listener {
        void onHeadersLoaded(@NonNull Map<String, List<String>> headers);
    }

    @NonNull
    private final WeakReference<Listener> listenerRef;

    public HeadersDispatcher(@NonNull Listener listener) {
        this.listenerRef = new WeakReference<Listener>(listener);
    }

    public void notifyListener(@Nullable Context context) {
        Listener listener = listenerRef.get();
        if (listener != null) {
            listener.onHeadersLoaded(Collections.<String, List<String>>emptyMap());
        }
    }

}
