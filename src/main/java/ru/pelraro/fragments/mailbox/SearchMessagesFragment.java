/*
 * Shows the messages found by one search. newInstance stores the search in the arguments under
 * "search", and createEvent reads it back to start the search event from the EventFactory found
 * through Locator.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.utils.Locator;

/**
 * The results of one search beside the reader; the search travels in the arguments.
 */
public class SearchMessagesFragment extends MailItemsFragment<MailMessage, MailboxSearch> {

    public static SearchMessagesFragment newInstance(MailboxSearch search) {
        SearchMessagesFragment fragment = new SearchMessagesFragment();
        Bundle args = new Bundle();
        args.putSerializable("search", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected MailItemsEvent<MailMessage, MailboxSearch, MailItemsHolder<MailMessage>> createEvent() {
        // createEvent reads the search from the arguments without a null check, so the fragment
        // must be created through newInstance; the false flag is passed unchanged to
        // launchSearchMessagesEvent.
        return Locator.from(getContext()).locate(EventFactory.class)
                .launchSearchMessagesEvent(this, (MailboxSearch) getArguments().getSerializable("search"), false);
    }
}
