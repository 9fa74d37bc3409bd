package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.RefreshResult;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;

/**
 * The list a read screen shows beside the mail: the subclass launches the event that loads the
 * items (createEvent) and puts each loaded response R into the adapter (showItems).
 */
public abstract class BaseMailItemsFragment<T extends MailListItem<?>, ID extends Serializable, R>
        extends MailItemsReceiverFragment<MailItemsEventReceiver<R>>
        implements ItemSource.Provider<BaseMailMessagesAdapter>, OnMailItemSelectedListener {

    private AdapterHolder<T> mAdapterHolder;
    private MailItemsEvent<T, ID, R> mEvent;
    private final MailItemsEventReceiver<R> mReceiver = new ItemsReceiver();

    protected abstract void showItems(R response);

    /**
     * Creates and starts the event that loads this list.
     */
    protected abstract MailItemsEvent<T, ID, R> createEvent();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.my.mail.R.layout.mail_items_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(com.my.mail.R.id.mail_items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapterHolder = new AdapterHolder<>(new MessagesAdapter(getContext(), this, null));
        recyclerView.setAdapter(mAdapterHolder.getMessagesAdapter());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEvent = createEvent();
    }

    @Override
    public BaseMailMessagesAdapter provide() {
        return getAdapterHolder().getMessagesAdapter();
    }

    public AdapterHolder<T> getAdapterHolder() {
        return mAdapterHolder;
    }

    @Override
    public MailItemsEventReceiver<R> getReceiver() {
        return mReceiver;
    }

    /**
     * Reloads the list; nothing happens before the event is started.
     */
    public void refresh() {
        if (mEvent != null) {
            mEvent.refresh();
        }
    }

    @Override
    public void onSelectionChanged(int selectedCount, int totalCount, @NonNull SelectionChangedReason reason, boolean mergeChoiceWithSelection) {
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
    }

    /**
     * Holds the adapter of the list for the fragment's view lifetime.
     */
    public static class AdapterHolder<T extends MailListItem<?>> {
        private final BaseMailMessagesAdapter<T, ?> mMessagesAdapter;

        /**
         * The list adapter takes any list item, so it serves as the adapter of T.
         */
        @SuppressWarnings("unchecked")
        AdapterHolder(BaseMailMessagesAdapter<?, ?> messagesAdapter) {
            mMessagesAdapter = (BaseMailMessagesAdapter<T, ?>) messagesAdapter;
        }

        public BaseMailMessagesAdapter<T, ?> getMessagesAdapter() {
            return mMessagesAdapter;
        }
    }

    /**
     * Only the loaded items matter to this list; counters and refresh states are not shown.
     */
    private class ItemsReceiver implements MailItemsEventReceiver<R> {

        @Override
        public void onUpdateHeadersLoaded(R items, int count) {
            if (isAdded() && mAdapterHolder != null) {
                showItems(items);
            }
        }

        @Override
        public void onUpdateCounter(long counter) {
        }

        @Override
        public void onUpdateMailListState(MailItemListState state) {
        }

        @Override
        public void onUpdateKeepOnAppending(boolean keepOnAppending) {
        }

        @Override
        public void onUpdateRefreshState(boolean isRefreshing) {
        }

        @Override
        public void onRefreshFailed() {
        }

        @Override
        public void onUpdateLastRefreshResult(RefreshResult refreshResult) {
        }
    }
}
