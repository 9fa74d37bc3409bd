package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.DetachableEventHost;

/**
 * Access event owned by a fragment (or by an activity's owner fragment); the public entry to
 * FragmentAccessEventBase.
 */
public abstract class FragmentAccessEvent<T extends Fragment & AccessibilityErrorDelegateFactory & DetachableEventHost, C>
        extends FragmentAccessEventBase<T, C> {

    private static final long serialVersionUID = 1956839254071528307L;

    protected FragmentAccessEvent(T owner) {
        super(owner);
    }
}
