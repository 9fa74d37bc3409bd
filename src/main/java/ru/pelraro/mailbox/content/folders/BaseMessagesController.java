/*
 * Base for controllers that bind a mail list screen: it finds the RecyclerView inside the
 * SwipeRefreshLayout, adds an empty-state decoration, and holds the meta-thread adapter and the
 * edit-mode controller. Paging and refresh go through a MailItemsEvent that subclasses create in
 * obtainItemsEvent. The event exists only between onControllerApplied and
 * onControllerWillBeRecreated, and load requests outside that window do nothing. Meta-thread quick
 * actions are forwarded to the edit-mode controller and reported as analytics events, except when
 * the context is AnalyticsAware.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.ScrollPositionListener;
import ru.pelraro.fragments.adapter.EndlessMailsAdapter;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadActionsListener;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.EmptyViewDecoration;
import ru.pelraro.fragments.mailbox.MailItemsReceiverFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.event.MailItemsEvent;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * T is the list item type, V the result type given to the refresh callback and receiver, and ID
 * the serializable container id handed to obtainItemsEvent.
 */
public abstract class BaseMessagesController<T extends MailListItem<?>, V, ID extends Serializable>
        implements ScrollPositionListener.LoadMoreListener, EmptyViewDecoration.AnimationListener {
    private final MailItemsReceiverFragment mAccessorFragment;
    private EditModeController mEditModeController;
    private final Context mContext;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final OnRefreshControllerCallback<V> mCallback;
    private final EmptyViewDecoration mMailsDecor;
    private final RecyclerView mRecyclerView;
    private final SnackbarListener mSnackbarHolder;
    private MetaThreadsAdapter mMetaThreadsAdapter;
    private final ID mContainerId;
    /**
     * Null until onControllerApplied and again after onControllerWillBeRecreated; every load
     * method checks it before use.
     */
    @Nullable
    private MailItemsEvent<T, ID, ?> mItemsEvent;

    BaseMessagesController(MailItemsReceiverFragment accessorFragment, SwipeRefreshLayout swipeRefreshLayout,
                           OnRefreshControllerCallback<V> callback, EmptyViewDecoration noMailsDecor,
                           EditModeController editModeController, ID containerId,
                           @Nullable SnackbarListener listener, Context baseActivity) {
        mAccessorFragment = accessorFragment;
        mEditModeController = editModeController;
        mContext = baseActivity;
        mSwipeRefreshLayout = swipeRefreshLayout;
        mCallback = callback;
        mMailsDecor = noMailsDecor;
        // Lets decoration animation frames call back into onAnimationUpdate, which repaints the
        // list.
        mMailsDecor.setAnimationListener(this);
        // initRecyclerView reads mSwipeRefreshLayout and mMailsDecor, so both must be assigned
        // first; it is overridable and runs inside this constructor, before any subclass field
        // initializers.
        mRecyclerView = initRecyclerView();
        mSnackbarHolder = listener;
        // The adapter gets its own MetaThreadActions, bound to this controller, so its open and
        // action flags are separate from any other listener instance.
        mMetaThreadsAdapter = new MetaThreadsAdapter(baseActivity, new MetaThreadActions());
        mContainerId = containerId;
    }

    protected RecyclerView initRecyclerView() {
        RecyclerView recyclerView = findRecyclerView();
        recyclerView.addItemDecoration(mMailsDecor);
        return recyclerView;
    }

    /**
     * Only checks that the layout has some child; the list is then looked up by the recycler_view
     * id under it, and the cast requires that view to be a RecyclerView.
     */
    private RecyclerView findRecyclerView() {
        if (mSwipeRefreshLayout.getChildCount() > 0) {
            return (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recycler_view);
        }
        throw new IllegalStateException("SwipeRefreshView must contains RecyclerView as first child");
    }

    public MetaThreadsAdapter getMetaThreadsAdapter() {
        return mMetaThreadsAdapter;
    }

    public abstract EndlessMailsAdapter<? extends BaseMailMessagesAdapter<T, ?>> getEndlessAdapter();

    public abstract MailItemsEventReceiver<V> getReceiver();

    public abstract HeaderInfo getHeaderInfoFromItem(T item);

    public abstract BaseMailMessagesAdapter<T, ?> getMailsAdapter();

    public EmptyViewDecoration getMailsDecor() {
        return mMailsDecor;
    }

    public abstract String getMailItemClickName();

    /**
     * Undoes the decoration added in initRecyclerView and releases it; subclasses that add
     * decorations remove their own after calling this.
     */
    public void destroy() {
        mRecyclerView.removeItemDecoration(mMailsDecor);
        mMailsDecor.release();
    }

    protected abstract MailItemsEvent<T, ID, ?> obtainItemsEvent(MailItemsReceiverFragment accessorFragment, ID containerId);

    /**
     * Each call launches a new event through the subclass; pair it with
     * onControllerWillBeRecreated, which hands the event back to the fragment.
     */
    public void onControllerApplied() {
        mItemsEvent = obtainItemsEvent(mAccessorFragment, mContainerId);
    }

    public void onControllerWillBeRecreated() {
        if (mItemsEvent != null) {
            // Released through the same fragment that supplied it, then cleared so later load
            // calls and a second release do nothing.
            mAccessorFragment.releaseEvent(mItemsEvent);
            mItemsEvent = null;
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public Context getContext() {
        return mContext;
    }

    public OnRefreshControllerCallback<V> getCallback() {
        return mCallback;
    }

    /**
     * Looked up from the context on every call; nothing is cached here.
     */
    public CommonDataManager getDataManager() {
        return CommonDataManager.from(mContext);
    }

    /**
     * Default title is just the number, e.g. 3 gives "3"; subclasses may override it.
     */
    public String buildEditModeTitle(int count) {
        return String.valueOf(count);
    }

    public void startRefresh(){
        // Calls setRefreshing only when the state actually changes; stopRefresh below follows the
        // same rule.
        if(!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    public void stopRefresh(){
        if(mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    
    @Nullable
    public SnackbarListener getSnackbarHolder() {
        return mSnackbarHolder;
    }

    @Override
    public void onAnimationUpdate() {
        // Marks decoration offsets dirty and redraws the view, so each animation frame of the
        // empty-state decoration is painted.
        mRecyclerView.invalidateItemDecorations();
        mRecyclerView.invalidate();
    }

    public EditModeController getEditModeController() {
        return mEditModeController;
    }

    public void setEditModeController(EditModeController editModeController) {
        mEditModeController = editModeController;
    }

    @Override
    public void onMoreItemsRequired() {
        if (mItemsEvent != null) {
            // The offset is counted on the mails adapter, not the endless wrapper, so extra rows
            // don't shift it: with 40 mails loaded the next page starts at 40.
            int offset = getMailsAdapter().getItemCount();
            mItemsEvent.loadMore(offset);
        }
    }

    @Override
    public void onRefreshRequired() {
        if (mItemsEvent != null) {
            // Loads again from offset 0 through loadMore, unlike onRefresh, which calls the
            // event's own refresh.
            mItemsEvent.loadMore(0);
        }
    }

    public void onRefresh() {
        if (mItemsEvent != null) {
            mItemsEvent.refresh();
        }
    }

    /**
     * Quick-action listener for meta threads; its two flags track one open-to-close cycle so that
     * closing without any action can be reported separately.
     */
    public class MetaThreadActions implements MetaThreadActionsListener {

        private boolean mActionPerformed = false;
        private boolean mIsOpened = false;

        @Analytics
        @Override
        public void onActionsOpened(@NonNull MetaThread thread) {
            mIsOpened = true;
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("action", String.valueOf("Show"));
            // Analytics are logged here only when the context is not AnalyticsAware; the private
            // helpers below apply the same check.
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context)
                        .logEvent("MetaThread_Quick_Action", params);
            }
        }

        @Override
        public void onMoveToBin(@NonNull MetaThread thread) {
            // The single thread is wrapped in a one-element list for the edit-mode controller;
            // setting the flag afterwards keeps onActionsClosed from logging HideNoAction.
            getEditModeController().moveToBin(Collections.singletonList(thread));
            onMetaThreadQaDeleteAction();
            mActionPerformed = true;
        }

        @Override
        public void onMarkRead(@NonNull MetaThread thread) {
            // Marking as read is expressed as clearing the unread flag, hence UNREAD_UNSET.
            getEditModeController().markItems(MarkOperation.UNREAD_UNSET, Collections.singletonList(thread));
            onMetaThreadQaMarkAction();
            mActionPerformed = true;
        }

        @Override
        public void onClick(@NonNull MetaThread thread) {
            // Starts the activity from the application context, which has no activity task, so
            // FLAG_ACTIVITY_NEW_TASK is required; the thread's folder id travels as an extra.
            Context context = getDataManager().getApplicationContext();
            context.startActivity(new Intent(context.getString(R.string.action_open_meta_thread_folder))
                    .putExtra("extra_meta_thread_folder", thread.getFolderId())
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            onMetaThreadOpened();
        }

        @Override
        public void onActionsClosed(@NonNull MetaThread thread) {
            // HideNoAction is logged only for a cycle that was opened and saw no action; both
            // flags reset so the next cycle starts clean.
            if (!mActionPerformed && mIsOpened) {
                onMetaThreadQaClosedWithoutAction();
            }
            mActionPerformed = false;
            mIsOpened = false;
        }

    }

    /**
     * Its type parameter matches the controller's V, the result type of loaded headers.
     */
    public interface OnRefreshControllerCallback<R> {
        void onUpdateHeadersComplete(R result);

        void onUpdateMailListState(MailItemListState newState);

        void onUpdateCounter(long unreadMessagesCount);
    }

    /**
     * The three quick-action helpers log under one event name and differ only in the action value;
     * onMetaThreadOpened sends an empty map under a separate event name.
     */
    @Analytics
    private void onMetaThreadQaDeleteAction() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", String.valueOf("Delete"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context)
                    .logEvent("MetaThread_Quick_Action", params);
        }
    }

    @Analytics
    private void onMetaThreadQaMarkAction() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", String.valueOf("Mark"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context)
                    .logEvent("MetaThread_Quick_Action", params);
        }
    }

    @Analytics
    private void onMetaThreadQaClosedWithoutAction() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", String.valueOf("HideNoAction"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context)
                    .logEvent("MetaThread_Quick_Action", params);
        }
    }

    @Analytics
    private void onMetaThreadOpened() {
        Context context = getContext();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context)
                    .logEvent("MetaThread_Click_Action", params);
        }
    }

}
