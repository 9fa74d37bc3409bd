package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.utils.Locator;

/**
 * The mails of one thread beside the reader; the thread id travels in the arguments.
 */
public class ThreadMailsFragment extends MailItemsFragment<MailMessage, String> {

    public static ThreadMailsFragment newInstance(String threadId) {
        ThreadMailsFragment fragment = new ThreadMailsFragment();
        Bundle args = new Bundle();
        args.putString("thread_id", threadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected MailItemsEvent<MailMessage, String, MailItemsHolder<MailMessage>> createEvent() {
        return Locator.from(getContext()).locate(EventFactory.class)
                .launchMessageListInThreadEvent(this, getArguments().getString("thread_id"));
    }

    /**
     * The mails of the thread loaded so far.
     */
    public int getMailsCount() {
        return getAdapterHolder() == null ? 0 : getAdapterHolder().getMessagesAdapter().getItemCount();
    }
}
