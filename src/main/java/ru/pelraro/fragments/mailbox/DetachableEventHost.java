package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;

/**
 * Holds access events while they run, so they can be detached and reattached with the host.
 */
public interface DetachableEventHost {

    void runAccessEvent(BaseAccessEvent event);

    @Deprecated
    void removeDetachable(Detachable detachable);
}
