package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.holder.view.MessageViewHolder;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.push.NotificationHandler;

/**
 * Base of every mail list screen: owns the messages controller (created lazily by subclasses),
 * the swipe-to-refresh list, edit mode and the quick actions of single items.
 */
public abstract class MailsAbstractFragment extends MailItemsReceiverFragment
        implements OnMailItemSelectedListener, SnackbarListener {

    private BaseMessagesController<?, ?, ?> mMessagesController;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mInEditMode;
    /** Edit mode entered with nothing selected, from the bar's Edit. */
    private boolean mSelectionMode;
    /** The screen's saved state, whose chosen rows and edit mode come back once the list holds its rows. */
    private Bundle mSavedEditMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedEditMode = savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mInEditMode) {
            outState.putSerializable("edit_mode_selection", getAdapter().getStateSnapshot());
            outState.putBoolean("edit_mode_selection_mode", mSelectionMode);
        }
    }

    /**
     * The recreated list holds its rows: the saved chosen rows are chosen again and edit mode is
     * on again, also when entered from the bar's Edit with nothing chosen.
     */
    protected void restoreEditMode() {
        if (mSavedEditMode != null && mSavedEditMode.containsKey("edit_mode_selection")
                && getAdapter().restoreState((BaseMailMessagesAdapter.StateList) mSavedEditMode.getSerializable("edit_mode_selection"))) {
            boolean selectionMode = mSavedEditMode.getBoolean("edit_mode_selection_mode");
            mSavedEditMode = null;
            onSelectionModeChanged(true);
            mSelectionMode = selectionMode;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The list's decorations and tutorials read positions through a LinearLayoutManager.
        ((RecyclerView) view.findViewById(R.id.recycler_view)).setLayoutManager(new LinearLayoutManager(getContext()));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMessagesController().onRefresh();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The controller holds the recycler of this view, so it goes with it.
        releaseController();
        super.onDestroyView();
    }

    private void releaseController() {
        if (mMessagesController != null) {
            onSelectionModeChanged(false);
            mMessagesController.onControllerWillBeRecreated();
            mMessagesController.destroy();
            mMessagesController = null;
        }
    }

    /**
     * The current folder or account changed: the list gets a new controller, which loads it.
     */
    public void refreshContent() {
        releaseController();
        reloadContent();
    }

    protected abstract int getLayoutId();

    /**
     * What the list hands over to the next screen; nothing by default.
     */
    @NonNull
    public TransitionExtractor getTransitionExtractor() {
        return new TransitionExtractor.EmptyTransitionExtractor<>();
    }

    @Override
    public TransitionExtractor createConfig() {
        return getTransitionExtractor();
    }

    /**
     * A finished edit screen may offer undo of what it did.
     */
    public void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            handleUndoExtra(data);
        }
    }

    protected abstract BaseMessagesController<?, ?, ?> createMessagesController();

    protected abstract AdPositionStrategy getBannersPresenter();

    /**
     * Called by subclasses at the end of their onPause.
     */
    protected void onAfterPause() {
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    protected void onFolderChanged(MailBoxFolder folder) {
    }

    public BaseMessagesController<?, ?, ?> getMessagesController() {
        if (mMessagesController == null) {
            mMessagesController = createMessagesController();
            // The rows' quick actions run this fragment's onQuickAction* methods.
            mMessagesController.getMailsAdapter().setMailbox(getMailsListener());
            onControllerChanged(mMessagesController);
            // The controller's items event starts here; it loads the first page.
            mMessagesController.onControllerApplied();
        }
        return mMessagesController;
    }

    /**
     * The controller also describes the list (analytics names of its actions).
     */
    protected BaseMessagesController<?, ?, ?> getListConfiguration() {
        return getMessagesController();
    }

    protected void onControllerChanged(BaseMessagesController controller) {
    }

    public SwipeRefreshLayout getDataProvider() {
        return mSwipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return (RecyclerView) getView().findViewById(R.id.recycler_view);
    }

    public BaseMailMessagesAdapter<?, ?> getAdapter() {
        return getMessagesController().getMailsAdapter();
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    /**
     * The folders chosen as a whole, which the edit-mode editors act on instead of the chosen
     * letters and threads (EditorFactory.edit): a mail list chooses letters and threads, no folder.
     */
    public List<MailBoxFolder> getAllFolders() {
        return new ArrayList<>();
    }

    protected void initMailsList() {
        mSwipeRefreshLayout.setEnabled(isRefreshEnabled());
        reloadContent();
    }

    protected void reloadContent() {
        getMessagesController();
    }

    public void refreshList() {
        getRecyclerView().getAdapter().notifyDataSetChanged();
    }

    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Nullable
    private ActionBar getSupportActionBar() {
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    public boolean isInEditMode() {
        return mInEditMode;
    }

    public boolean isThreadsEnabled() {
        return ThreadPreferenceActivity.isThreadsEnabled(getContext(), getDataManager().getMailboxContext().getProfile());
    }

    public boolean isMetaThreadFolder() {
        return getMessagesController().getMetaThreadsAdapter().getItemCount() > 0;
    }

    /**
     * Back first leaves edit mode; only outside it may the activity go back.
     */
    public boolean handleBackPressed() {
        if (mInEditMode) {
            getAdapter().deselectAll();
            return true;
        }
        return false;
    }

    /**
     * The drawer covers the list, so a running edit mode is closed.
     */
    public void onDrawerOpened() {
        if (mInEditMode) {
            getAdapter().deselectAll();
        }
    }

    public void updateActionBar() {
        initActionBar();
    }

    @Override
    public void onSelectionChanged(int selectedCount, int totalCount, @NonNull SelectionChangedReason reason, boolean mergeChoiceWithSelection) {
        // Edit mode lasts while anything is selected; entered from the bar's Edit, also after the
        // last chosen row is tapped again.
        if (totalCount > 0 && !mInEditMode) {
            mInEditMode = true;
            onEditModeEnabled(reason == SelectionChangedReason.AVATAR_CLICK
                    ? EnablingEditModeReason.AVATAR_CLICK : EnablingEditModeReason.LONG_CLICK, true);
        } else if (totalCount == 0 && mInEditMode && !(mSelectionMode && reason == SelectionChangedReason.ITEM_CLICK)) {
            mInEditMode = mSelectionMode = false;
            onEditModeDisabled(DisablingEditModeReason.NOTHING_SELECTED, true);
        } else if (mSelectionMode) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        if (selectionMode != mInEditMode) {
            mInEditMode = mSelectionMode = selectionMode;
            if (selectionMode) {
                onEditModeEnabled(null, true);
            } else {
                onEditModeDisabled(null, true);
            }
        }
    }

    protected void onEditModeEnabled(@Nullable EnablingEditModeReason reason, boolean animated) {
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * In edit mode, once anything is selected, the menu is the edit-mode controller's, acting on the
     * selected items; Archive only where the account needs it, and Mark as spam or Not spam by the
     * shown folder (neither in 500000, 500001 and the outbox, only Not spam in Spam), as on the read screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mInEditMode && getAdapter().getSelectedCount() > 0) {
            inflater.inflate(getMessagesController().getEditModeController().getMenuResId(), menu);
            if (!getDataManager().needArchiveAction()) {
                menu.removeItem(getMessagesController().getEditModeController().getArchiveId());
            }
            long folderId = getDataManager().getCurrentFolderId();
            if (folderId != 950L) {
                menu.removeItem(getMessagesController().getEditModeController().getUnspamId());
            }
            if (folderId == 950L || folderId == 500000L || folderId == 500001L || MailBoxFolder.isOutbox(folderId)) {
                menu.removeItem(getMessagesController().getEditModeController().getSpamId());
            }
            MailViewFragment.bindActionWords(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mInEditMode && getMessagesController().getEditModeController().onActionItemClicked(item.getItemId())
                || super.onOptionsItemSelected(item);
    }

    protected void onEditModeDisabled(@Nullable DisablingEditModeReason reason, boolean animated) {
        getActivity().invalidateOptionsMenu();
    }

    @SuppressWarnings("unchecked")
    public void onMailItemClick(MailItemHolder<MessageViewHolder, ? extends MailItem<?>> holder) {
        // In edit mode a click toggles the selection instead of opening the item.
        if (mInEditMode) {
            ((BaseMailMessagesAdapter) getAdapter()).setItemSelected(holder.getItem(), !holder.selected, true, SelectionChangedReason.ITEM_CLICK);
        } else {
            // Otherwise it opens on the screen its header names; that screen's result comes back to the host.
            getActivity().startActivityForResult(((BaseMessagesController) getListConfiguration())
                    .getHeaderInfoFromItem(holder.getItem()).getViewActivityIntent(getContext()), RequestCode.READ_MAIL.id());
        }
    }

    protected void onQuickActionMark(MarkOperation operation, String mailId) {
        getMessagesController().getEditModeController().mark(operation, new String[]{mailId});
    }

    protected void onQuickActionMove(String mailId) {
        getMessagesController().getEditModeController().move(java.util.Collections.emptyList(), new String[]{mailId});
    }

    protected void onQuickActionMoveToBin(String mailId) {
        getMessagesController().getEditModeController().moveToBin(new String[]{mailId});
    }

    protected void onQuickActionDelete(String mailId) {
        getMessagesController().getEditModeController().delete(new String[]{mailId});
    }

    protected void onQuickActionMarkNoSpam(String mailId) {
        getMessagesController().getEditModeController().markNoSpam(new String[]{mailId});
    }

    protected void onQuickActionMarkSpam(String mailId) {
        getMessagesController().getEditModeController().markSpam(new String[]{mailId});
    }

    public void onQuickActionItemShown(QuickActionsAdapter.QuickActionItem item) {
    }

    /**
     * Text of the mail counter of the list.
     */
    public String getMailsCountText(int lastEmailId, int mailsCount) {
        return String.valueOf(mailsCount);
    }

    /**
     * Quick action buttons of the rows run the fragment's onQuickAction* methods; header fields
     * of a message are not shown in a list, so they get no listener.
     */
    protected MarkListenerFactory getMailsListener() {
        return new MailsListener();
    }

    private class MailsListener implements MarkListenerFactory {

        @Override
        public View.OnClickListener createMarkListener(final MarkOperation markOperation, final String message) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionMark(markOperation, message);
                }
            };
        }

        @Override
        public View.OnClickListener createUnmarkListener(MarkOperation markOperation, String message) {
            for (MarkOperation operation : MarkOperation.values()) {
                if (operation.getBitIndex() == markOperation.getBitIndex()
                        && operation.getOperationResult() != markOperation.getOperationResult()) {
                    return createMarkListener(operation, message);
                }
            }
            return null;
        }

        @Override
        public View.OnClickListener createArchiveListener(final String message) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMessagesController().getEditModeController().archive(new String[]{message});
                }
            };
        }

        @Override
        public View.OnClickListener createDeleteListener(final String message) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionDelete(message);
                }
            };
        }

        @Override
        public View.OnClickListener createSpamListener(final String message) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionMarkSpam(message);
                }
            };
        }

        @Override
        public View.OnClickListener createUnspamListener(final String message) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionMarkNoSpam(message);
                }
            };
        }

        @Override
        public View.OnClickListener createMoveListener(final String message) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionMove(message);
                }
            };
        }

        @Override
        public View.OnClickListener createSenderListener(String senderEmail) {
            return null;
        }

        @Override
        public View.OnClickListener createRecipientListener(String senderEmail) {
            return null;
        }

        @Override
        public View.OnClickListener createSubjectListener(String subject) {
            return null;
        }

        @Override
        public View.OnClickListener createTagListener(String path) {
            return null;
        }

        @Override
        public View.OnClickListener createEmailListener(String email) {
            return null;
        }
    }

    /**
     * Position of the clicked item in the list, for analytics.
     */
    public static class PositionEvaluator {

        public String getPosition(MailItemHolder<?, ?> holder) {
            return String.valueOf(holder.getAdapterPosition());
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * Clears the push notifications of what the owner shows; subclasses narrow the params.
     */
    public abstract static class BaseResetPushNotificationsEvent<T extends MailsAbstractFragment>
            extends FragmentAccessEvent<T, EmptyCallHandler> {

        private static final long serialVersionUID = -3416010361744213577L;

        protected BaseResetPushNotificationsEvent(T owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            T owner = getOwnerOrThrow();
            CommonDataManager dataManager = getDataManagerOrThrow();
            ClearNotificationParams.Builder builder =
                    new ClearNotificationParams.Builder(dataManager.getMailboxContext().getProfile().getLogin());
            appendClearPushParams(builder, dataManager, owner);
            NotificationHandler.from(owner.getContext()).clearNotification(builder.build());
            onEventComplete();
        }

        protected abstract void appendClearPushParams(ClearNotificationParams.Builder builder, CommonDataManager dataManager, T owner);

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull T newOwner) {
            return new EmptyCallHandler();
        }
    }

    /**
     * Ids of the messages whose rows are on screen now, top to bottom: a message row gives its own
     * id, a thread row the id of its last message; other rows (banners, plates) give none.
     */
    public static class VisibleMailIdsFinder {

        public List<String> find(RecyclerView recyclerView) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder instanceof MailItemHolder) {
                    Object item = ((MailItemHolder<?, ?>) holder).getItem();
                    if (item instanceof MailMessage) {
                        ids.add(((MailMessage) item).getId());
                    } else if (item instanceof MailThreadRepresentation) {
                        ids.add(((MailThreadRepresentation) item).getLastMessageId());
                    }
                }
            }
            return ids;
        }
    }
}
