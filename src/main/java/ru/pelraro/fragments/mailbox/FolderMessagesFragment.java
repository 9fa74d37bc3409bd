/*
 * Shows the messages of one folder. newInstance stores the folder id in the fragment arguments,
 * createEvent reads it back and launches the common list event through the EventFactory found by
 * Locator, and the loaded list goes straight to the messages adapter.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.utils.Locator;

public class FolderMessagesFragment extends BaseMailItemsFragment<MailListItem<?>, Long, List<MailListItem<?>>> {

    /**
     * The id travels in the arguments so that it survives fragment recreation; releaseEvent reads
     * it back under the same "folder_id" key.
     */
    public static FolderMessagesFragment newInstance(long folderId) {
        FolderMessagesFragment fragment = new FolderMessagesFragment();
        Bundle args = new Bundle();
        args.putLong("folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public BaseMailMessagesAdapter provide() {
        return getAdapterHolder().getMessagesAdapter();
    }

    @Override
    protected void showItems(List<MailListItem<?>> objects) {
        provide().setItems(objects);
    }

    @Override
    protected MailItemsEvent<MailListItem<?>, Long, List<MailListItem<?>>> createEvent() {
        return Locator.from(getContext()).locate(EventFactory.class).launchCommonListEvent(this, releaseEvent(), false);
    }

    /**
     * The fragment must be built through newInstance, because getArguments is null otherwise; if
     * the key is missing, Bundle returns 0.
     */
    private Long releaseEvent() {
        return getArguments().getLong("folder_id");
    }
}
