/*
 * Controls the list of messages inside one thread, with the thread id string as the load key. It
 * builds a MailMessageListAdapter and a ThreadHeaderAdapter over the thread representation. Both
 * go into a banners composite where the header is an entry and also gets its own position
 * strategy. Messages are loaded through launchMessageListInThreadEvent. Header info for each
 * opened message is tagged with this thread's id.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.adapter.BannerPosition;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailMessageListAdapter;
import ru.pelraro.fragments.adapter.StrategyPositionConverter;
import ru.pelraro.fragments.adapter.ThreadHeaderAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.utils.Locator;

public class ThreadMessagesController extends MailItemsController<MailMessage, String> {

    private final MailMessageListAdapter mAdapter;
    private final MailThreadRepresentation mRepresentation;
    private final ThreadHeaderAdapter mHeaderAdapter;

    public ThreadMessagesController(MailItemsReceiverFragment fragment, SwipeRefreshLayout swipeRefreshLayout, OnRefreshControllerCallback<MailItemsHolder<MailMessage>> listener, OnMailItemSelectedListener mailItemSelectedListener,
                                    EditModeController editModeController, MailThreadRepresentation representation, SnackbarListener snackbarListener) {
        // The thread id taken from the representation becomes the load key that later reaches
        // obtainItemsEvent.
        super(fragment, swipeRefreshLayout, listener, EmptyViewDecoration.createNoThreadsState(), editModeController, representation.getMailThreadId(), snackbarListener, fragment.getActivity());
        mRepresentation = representation;

        // getContext() is the fragment's activity here. That activity must implement
        // AccessibilityErrorDelegate, or this cast throws ClassCastException.
        AccessCallBackHolder accessCallBackHolder = new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), null);
        mAdapter = new MailMessageListAdapter(getContext(), mailItemSelectedListener, accessCallBackHolder);
        // mRepresentation has to be assigned before this line, because the header adapter is built
        // from it.
        mHeaderAdapter = new ThreadHeaderAdapter(getContext(), mRepresentation);
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, mHeaderAdapter, fragment.getActivity()));
    }

    private BannersAdapterWrapper createBannersAdapterWrapper(MailMessageListAdapter mailMessageListAdapter, final ThreadHeaderAdapter threadHeaderAdapter, Activity activity) {
        // No strategy is set on this entry. Where the header is placed comes from the
        // addPositionStrategy call below.
        BannersAdapterWrapper.AdapterEntry adapterEntry = new BannersAdapterWrapper.AdapterEntry(threadHeaderAdapter);
        BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(mailMessageListAdapter, new BannersAdapter(getContext(), activity), getMetaThreadsAdapter(), adapterEntry);
        // The converter gives the strategy an id for each position by asking the header adapter
        // for getItemId. It is registered together with BannerPosition(0, 0).
        bannersAdapterWrapper.addPositionStrategy(3, new StrategyPositionConverter.CustomIdConverter(threadHeaderAdapter) {
            @Override
            public Long getCustomId(int actualPosition) {
                return threadHeaderAdapter.getItemId(actualPosition);
            }
        }, new BannerPosition(0, 0));
        // Runs only after the extra strategy has been added.
        bannersAdapterWrapper.refreshStrategy();
        return bannersAdapterWrapper;
    }

    @Override
    protected MailItemsEvent<MailMessage, String, ?> obtainItemsEvent(MailItemsReceiverFragment fragment, String threadId) {
        return Locator.from(getContext()).locate(EventFactory.class).launchMessageListInThreadEvent(fragment, threadId);
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public HeaderInfo getHeaderInfoFromItem(MailMessage mailMessage) {
        // The item's header info is wrapped with the thread id, so the opened message keeps a link
        // to its thread.
        return HeaderInfoBuilder.wrapWithThreadId(HeaderInfoBuilder.createFromMessage(mailMessage), mRepresentation.getMailThreadId());
    }

    /**
     * Gives callers access to the thread header adapter.
     */
    public ThreadHeaderAdapter getHeaderAdapter() {
        return mHeaderAdapter;
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadMailClick";
    }

}
