/*
 * Lists the messages of one folder. newInstance stores the folder id in the arguments, and
 * createEvent reads it back to launch the message list event through the located EventFactory.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.utils.Locator;

/**
 * The mails of one folder beside the reader; the folder id travels in the arguments.
 */
public class HeadersAccessorFragment extends MailItemsFragment<MailMessage, Long> {

    public static HeadersAccessorFragment newInstance(long folderId) {
        HeadersAccessorFragment fragment = new HeadersAccessorFragment();
        Bundle args = new Bundle();
        args.putLong("folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected MailItemsEvent<MailMessage, Long, MailItemsHolder<MailMessage>> createEvent() {
        // Reads the id under the same key that newInstance writes, so the two must change
        // together; the final false is passed unchanged to the factory.
        return Locator.from(getContext()).locate(EventFactory.class)
                .launchMessageListEvent(this, getArguments().getLong("folder_id"), false);
    }
}
