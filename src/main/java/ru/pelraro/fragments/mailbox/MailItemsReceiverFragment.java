package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;

/**
 * Fragment that exposes a typed receiver for mail item events.
 */
public abstract class MailItemsReceiverFragment<T extends MailItemsEventReceiver> extends UndoFragment {

    public abstract T getReceiver();

    /**
     * Drops an event got from obtainEvent: it is detached at once, and a later obtainEvent with the
     * same parameters makes a new one.
     */
    public void releaseEvent(Detachable event) {
        removeDetachableNow(event);
    }

}
