package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;

/**
 * Fragment that exposes a typed receiver for mail item events.
 */
public abstract class MailItemsReceiverFragment<T extends MailItemsEventReceiver> extends UndoFragment {

    public abstract T getReceiver();

}
