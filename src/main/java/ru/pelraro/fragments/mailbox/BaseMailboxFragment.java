package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;

/**
 * Base of the mail list screens that show advertising inside a mailbox (folder and thread lists).
 */
public abstract class BaseMailboxFragment extends BaseAdvertisingFragment {

    /**
     * Loaded mail items go to the receiver of the current list controller.
     */
    @Override
    public MailItemsEventReceiver getReceiver() {
        return getMessagesController().getReceiver();
    }
}
