package ru.pelraro.ctrl.dialogs;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.DetachableEventHost;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * Base of the events that send a filter to the server from a progress dialog.
 */
public abstract class FilterDialogFragmentAccessEvent<T extends Fragment & AccessibilityErrorDelegateFactory & DetachableEventHost, C>
        extends FragmentAccessEvent<T, C> {

    private static final long serialVersionUID = 1L;

    protected FilterDialogFragmentAccessEvent(T owner) {
        super(owner);
    }
}
