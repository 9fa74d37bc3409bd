/*
 * Runs access events through a replaceable accessor, while a watcher tracks the events across the
 * host's attach, detach and state save. setAccessor must be called before runAccessEvent. Without
 * an accessor the event is only logged and then dropped. attach, detach, save and removeDetachable
 * all forward to the shared watcher.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.util.log.Log;

public class AccessEventHandler implements DetachableEventHost {

    private static final Log LOG = Log.getLog(MailboxBaseFragment.class);
    private final DetachableWatcher<Object> watcher = new DetachableWatcher<>();
    private SimpleAccessor accessor;

    @Override
    public void runAccessEvent(BaseAccessEvent event) {
        // A detached accessor means the event is never registered with the watcher and never run.
        if (accessor == null) {
            LOG.w("Event '" + event + "' tries to be executed while accessor component is detached");
        } else {
            // The event is registered, with its recoverable flag, before access starts.
            watcher.addOrThrow(event, event.isRecoverable());
            accessor.access(event, event);
        }
    }

    @Deprecated
    @Override
    public void removeDetachable(Detachable command) {
        watcher.remove(command);
    }

    public void attach(Object host, Bundle savedInstance) {
        watcher.attach(host, savedInstance);
    }

    public void detach() {
        watcher.detach();
    }

    public void setAccessor(SimpleAccessor manager) {
        accessor = manager;
    }

    public void clearAccessor() {
        accessor = null;
    }

    public void save(Bundle outState) {
        watcher.save(outState);
    }
}
