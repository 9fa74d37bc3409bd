/*
 * Shows one mail thread as a header plus a list of its messages. Toolbar and header-popup actions
 * act on the whole thread through messageActions, while quick actions on single messages send
 * analytics events. The thread arrives as a parcelable argument and is reloaded through
 * EventFactory when the view is created. Each updated representation is written back into the
 * arguments and handed to the header adapter. headerAdapter is set only when the controller is
 * built, so header-dependent methods rely on that having happened. Results of thread or mail
 * actions can finish the host activity and may relaunch SlideStackActivity to carry an undo extra.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.ActionMenuPopulator;
import ru.pelraro.fragments.adapter.MailMessagesAdapter;
import ru.pelraro.fragments.adapter.ThreadHeaderAdapter;
import ru.pelraro.fragments.view.ActionMenuListener;
import ru.pelraro.fragments.view.ThreadActionMenuFactory;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionMenu;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.PredefinedMenuAction;
import ru.pelraro.mailbox.content.event.EventFactory;
import ru.pelraro.mailbox.content.event.LoadRepresentationEvent;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.ThreadMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "ThreadMessagesFragment", logLevel = Level.V)
public class ThreadMessagesFragment extends BaseMailboxFragment implements ActionMenuListener, LoadRepresentationEvent.Receiver {

    private static final Log log = Log.getLog(ThreadMessagesFragment.class);
    /**
     * Header adapter of the thread controller, assigned only in createController. getThreadId,
     * getThreadFolderId, both toggles and isFlagged read the thread from it, so they fail with a
     * NullPointerException before it is set.
     */
    private ThreadHeaderAdapter headerAdapter;
    /**
     * Runs the whole-thread actions. It is built in onCreate as a ThreadsWaitEditController over
     * this fragment, and each action is given a one-element array holding the thread id.
     */
    private ThreadsEditModeController messageActions;
    /**
     * Toolbar action menu, built at the end of onViewCreated. onCreateOptionsMenu and
     * onOptionsItemSelected read it without a null check.
     */
    private ActionMenu actionMenu;
    /**
     * This fragment wrapped by the header decorator from AnalyticsActionDecorator. The header
     * popup and the flag button route through it instead of calling this fragment directly.
     */
    private ActionMenuListener headerPopupOwner;
    /**
     * Tracks the quick action items. Its items are replaced on every header update, and markShown
     * returning true triggers one Show event.
     */
    private final QuickActionsTracker quickActionsTracker = new QuickActionsTracker();
    /**
     * Bound to the header unread button; it flips the thread between read and unread.
     */
    private final View.OnClickListener unreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleUnread();
        }
    };

    /**
     * Bound to the header flag button in createController. It toggles the flag through
     * headerPopupOwner rather than by calling toggleFlag directly.
     */
    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            headerPopupOwner.toggleFlag();
        }
    };

    /**
     * Bound to the header overflow button; it opens the thread popup anchored on the tapped view.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showHeaderPopup(view);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // messageActions and headerPopupOwner are set here, before onViewCreated builds the list
        // and menus whose listeners call into them.
        messageActions = new ThreadsWaitEditController(this);
        headerPopupOwner = AnalyticsActionDecorator.forHeader(getContext(), this);
        // Reports the thread id taken from the argument representation to the data manager as
        // loaded.
        getDataManager().onThreadLoaded(getThreadRepresentation().getMailThread().getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a push-clear event, and its appendClearPushParams adds this thread's
        // id.
        startAccessEvent(new ResetPushNotificationsEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getFolder() {
        // Statistic name of the folder held in the argument representation.
        return MailBoxFolder.getStatisticName(getThreadRepresentation().getFolderId());
    }

    public static ThreadMessagesFragment newInstance(MailThreadRepresentation threadRepresentation) {
        Bundle args = new Bundle();
        // Stored under "mail_thread_representation", the key that getThreadRepresentation reads
        // and onRepresentationUpdated overwrites.
        args.putParcelable("mail_thread_representation", threadRepresentation);
        ThreadMessagesFragment fragment = new ThreadMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public TransitionExtractor getTransitionExtractor() {
        return new TransitionExtractor.ConsumingTransitionExtractor<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Result is discarded; the call runs ahead of the title, list and menu setup.
        getMessagesController();
        initActionBar();
        // On first creation the title starts empty. After recreation it is the value saved under
        // "ab_title", and Bundle.getString gives null if that key is absent.
        setActionBarTitle(getSavedTitle(savedInstanceState));
        setHasOptionsMenu(true);
        initMailsList();
        launchRepresentationLoad();
        getRecyclerView().setTag(R.id.threads_recycler_tag_key, true);
        // Built last in view setup. actionMenu must exist before onCreateOptionsMenu or
        // onOptionsItemSelected run.
        initActionMenu();
    }

    /**
     * Builds the toolbar menu from the current configuration and from whether the screen shows two
     * panes. Menu callbacks reach this fragment through the toolbar analytics decorator.
     */
    private void initActionMenu() {
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        boolean isTwoPaneMode = SlideStackActivity.hasTwoPanes(getResources());
        ActionMenuListener analyticsDecorator = AnalyticsActionDecorator.forToolbar(getContext(), this);
        actionMenu = new ThreadActionMenuFactory().create(getDataManager(), analyticsDecorator, configuration, isTwoPaneMode);
    }

    /**
     * Asks EventFactory to load the representation for the argument's folder and thread ids, with
     * this fragment passed as the receiver.
     */
    private void launchRepresentationLoad() {
        Locator.from(getContext()).locate(EventFactory.class)
                .launchLoadRepresentationEvent(this, getThreadRepresentation().getFolderId(), getThreadRepresentation().getMailThreadId());
    }

    /**
     * A null bundle means first creation and gives an empty title.
     */
    private String getSavedTitle(Bundle savedInstanceState) {
        return savedInstanceState == null ? "" : savedInstanceState.getString("ab_title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current action bar title for getSavedTitle. This assumes the host is an
        // AppCompatActivity with a support action bar whose title is not null.
        outState.putString("ab_title", ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected BaseMessagesController<?, ?, ?> createMessagesController() {
        // Points the mails adapter at the mails listener, and sets this fragment as owner only
        // when the adapter is a MailMessagesAdapter. Banner clicks and banner actions are then
        // wired on the banners presenter.
        final BaseMessagesController<?, ?, ?> messagesController = createController();
        messagesController.getMailsAdapter().setMailbox(getMailsListener());
        if (messagesController.getMailsAdapter() instanceof MailMessagesAdapter) {
            ((MailMessagesAdapter) messagesController.getMailsAdapter()).setOwner(this);
        }
        // The cast throws ClassCastException unless this class, through its hierarchy, implements
        // BannerClickListenerProvider.
        getBannersPresenter().setBannerClickListenerProvider((BannerClickListenerProvider) this);
        getBannersPresenter().setBannerActionHandler(new BaseAdvertisingFragment.BannerActionHandler());
        return messagesController;
    }

    private BaseMessagesController<?, ?, ?> createController() {
        // Message-level edits in the list use a MailsWaitEditController, separate from
        // messageActions, which acts on the whole thread.
        ThreadMessagesController messagesController = new ThreadMessagesController(this, getDataProvider(), new ThreadHeadersCallback(), this, new MailsWaitEditController(this), getThreadRepresentation(), this);
        // Keeps the controller's header adapter and wires its overflow, unread and flag buttons to
        // this fragment's listeners.
        headerAdapter = messagesController.getHeaderAdapter();
        headerAdapter.setOverflowClickListener(popupClickListener);
        headerAdapter.setUnreadClickListener(unreadClickListener);
        headerAdapter.setFlagClickListener(refreshClickListener);
        return messagesController;
    }

    private MailThreadRepresentation getThreadRepresentation() {
        // Always reads the arguments, so after onRepresentationUpdated later calls see the newest
        // representation.
        return getArguments().getParcelable("mail_thread_representation");
    }

    /**
     * Both observer methods act on the controller's mails adapter, so observers follow that
     * adapter's change notifications.
     */
    public void registerDataObserver(RecyclerView.AdapterDataObserver dataObserver) {
        getMessagesController().getMailsAdapter().registerAdapterDataObserver(dataObserver);
    }

    public void unregisterDataObserver(RecyclerView.AdapterDataObserver dataObserver) {
        getMessagesController().getMailsAdapter().unregisterAdapterDataObserver(dataObserver);
    }

    public String getThreadId() {
        return headerAdapter.getThread().getMailThread().getId();
    }

    private QuickActionsTracker getQuickActionsTracker() {
        return quickActionsTracker;
    }

    private long getThreadFolderId() {
        return headerAdapter.getThread().getFolderId();
    }

    @Override
    public String getMailsCountText(int lastEmailId, int mailsCount) {
        // Shows the count alone and ignores lastEmailId, so 12 messages give "12".
        return String.valueOf(mailsCount);
    }

    @Override
    protected Advertising.Location getLocation() {
        return Advertising.Location.THREAD;
    }

    public List<MailMessage> getMessages() {
        // Without a view an empty new list is returned. Otherwise the adapter items are cast
        // unchecked to MailMessage.
        if (getView() == null) {
            return new ArrayList<>();
        }
        return (List<MailMessage>) getMessagesController().getMailsAdapter().getItems();
    }

    private void relaunchWithUndo(Intent intent) {
        // Does nothing unless the intent carries "extra_undo". Otherwise it relaunches
        // SlideStackActivity with that value, clearing the activities above it and skipping
        // animation.
        if (intent.hasExtra("extra_undo")) {
            final Intent flagClearOfFinish = new Intent(getActivity(), SlideStackActivity.class);
            flagClearOfFinish.putExtra("extra_undo", intent.getStringExtra("extra_undo"));
            flagClearOfFinish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            flagClearOfFinish.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(flagClearOfFinish);
            // Removing the extra from the passed intent means a second call with the same intent
            // does nothing.
            intent.removeExtra("extra_undo");
        }
    }

    @Override
    public void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // RESULT_OK on a thread-level spam, move, remove or archive finishes the host activity,
        // then relaunches for undo when data is present.
        if (resultCode == Activity.RESULT_OK) {
            if (isThreadActionCode(requestCode)) {
                getActivity().finish();
                if (data != null) {
                    relaunchWithUndo(data);
                }
            }
        }
        // Runs whatever the result code, so a cancelled mail-level result still triggers a recount
        // that may finish the screen.
        if (isMailEntityCode(requestCode)) {
            startAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, data));
        }
        // The superclass always receives the result, after the thread handling above.
        super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFolderChanged(MailBoxFolder folder) {
        // A folder change clears the action bar title.
        setActionBarTitle("");
    }

    @Override
    protected void onEditModeEnabled(@Nullable EnablingEditModeReason reason, boolean updateItem) {
        super.onEditModeEnabled(reason, updateItem);
        // The controller is fetched before headerAdapter is used. While edit mode is on, the
        // header buttons are disabled.
        getMessagesController();
        headerAdapter.setActionsEnabled(false);
    }

    @Override
    protected void onEditModeDisabled(@Nullable DisablingEditModeReason reason, boolean updateItem) {
        super.onEditModeDisabled(reason, updateItem);
        getMessagesController();
        // Leaving edit mode re-enables the header buttons.
        headerAdapter.setActionsEnabled(true);
    }

    @Override
    public void onRefresh() {
        // Refresh is the only whole-thread action here that also needs the folder id.
        messageActions.refresh(getThreadFolderId(), new String[]{getThreadId()});
    }

    @Override
    public void onArchive() {
        messageActions.archive(new String[]{getThreadId()});
    }

    @Override
    public void onMove() {
        // Passes no message ids, only the thread id.
        messageActions.move(Collections.emptyList(), new String[]{getThreadId()});
    }

    @Override
    public void onSpam() {
        messageActions.markSpam(new String[]{getThreadId()});
    }

    @Override
    public void onDelete() {
        messageActions.delete(new String[]{getThreadId()});
    }

    public void toggleUnread() {
        // Reads the state the header currently shows: an unread thread gets UNREAD_UNSET and a
        // read thread gets UNREAD_SET.
        if (headerAdapter.getThread().isUnread()) {
            markRead();
        } else {
            markUnread();
        }
    }

    @Override
    public void toggleFlag() {
        // A flagged thread gets FLAG_UNSET, otherwise FLAG_SET, both for the thread id.
        if (headerAdapter.getThread().isFlagged()) {
            unflag();
        } else {
            flag();
        }
    }

    private void markUnread() {
        messageActions.mark(MarkOperation.UNREAD_SET, new String[]{getThreadId()});
    }

    private void markRead() {
        messageActions.mark(MarkOperation.UNREAD_UNSET, new String[]{getThreadId()});
    }

    private void unflag() {
        messageActions.mark(MarkOperation.FLAG_UNSET, new String[]{getThreadId()});
    }

    public void flag() {
        messageActions.mark(MarkOperation.FLAG_SET, new String[]{getThreadId()});
    }

    public static boolean isThreadActionCode(RequestCode code) {
        // True only when the code maps to SPAM, MOVE, REMOVE or ARCHIVE and its entity is THREAD.
        // For example, a MOVE on a MAIL entity gives false.
        EntityAction action = EntityAction.from(code);
        boolean isThreadActionCode = action == EntityAction.SPAM || action == EntityAction.MOVE
                || action == EntityAction.REMOVE || action == EntityAction.ARCHIVE;
        boolean isThreadEntityCode = EntityAction.getEntity(code) == EntityAction.Entity.THREAD;
        return isThreadActionCode && isThreadEntityCode;
    }

    public static boolean isMailEntityCode(RequestCode code) {
        // True for any mail-entity code, and for READ_MAIL whatever its entity.
        return EntityAction.getEntity(code) == EntityAction.Entity.MAIL || code == RequestCode.READ_MAIL;
    }

    public void showHeaderPopup(View from) {
        // Popup actions go to headerPopupOwner. The popup drops below the anchor by
        // thread_header_popup_y_offset pixels, with no horizontal shift.
        ThreadHeaderPopupWindow popupWindow = new ThreadHeaderPopupWindow(getActivity(), headerPopupOwner);
        popupWindow.showAsDropDown(from, 0, getResources().getDimensionPixelSize(R.dimen.thread_header_popup_y_offset));
    }

    @Override
    @Analytics
    protected void onQuickActionMark(MarkOperation operation, String mailId) {
        // The superclass performs the mark first, and only then is the event built.
        super.onQuickActionMark(operation, mailId);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            // stand-in while detached, no event is sent for it
            context = new AnalyticsAware();
        }

        // Unlike the other quick action events, Action is put last here. The LinkedHashMap keeps
        // the keys in insertion order: Thread, metathread, Action.
        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));
        quickActionEventData.put("Action", String.valueOf(operation.getNameForLogger()));

        // When the fragment was not added, context is an AnalyticsAware, so this check skips the
        // event.
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    @Analytics
    protected void onQuickActionMove(String mailId) {
        // Same event as onQuickActionMark with Action "Move" first. The mail id goes only to the
        // superclass.
        super.onQuickActionMove(mailId);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }

        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Action", String.valueOf("Move"));
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    @Analytics
    protected void onQuickActionMoveToBin(String mailId) {
        // Same event pattern with Action "MoveToBin". Logging is skipped while the fragment is not
        // added.
        super.onQuickActionMoveToBin(mailId);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }

        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Action", String.valueOf("MoveToBin"));
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    @Analytics
    protected void onQuickActionDelete(String mailId) {
        // Same event pattern with Action "Delete", sent after the superclass handles the delete.
        super.onQuickActionDelete(mailId);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }

        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Action", String.valueOf("Delete"));
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    @Analytics
    protected void onQuickActionMarkNoSpam(String mailId) {
        // Same event pattern with Action "MarkNoSpam"; the mail id is used only by the superclass.
        super.onQuickActionMarkNoSpam(mailId);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }

        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Action", String.valueOf("MarkNoSpam"));
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    @Analytics
    protected void onQuickActionMarkSpam(String mailId) {
        // Same event pattern with Action "MarkSpam"; the mail id is used only by the superclass.
        super.onQuickActionMarkSpam(mailId);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }

        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Action", String.valueOf("MarkSpam"));
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    public void onQuickActionItemShown(QuickActionsAdapter.QuickActionItem item) {
        super.onQuickActionItemShown(item);
        // Logs Show only when markShown returns true for this item.
        if (getQuickActionsTracker().markShown(item)) {
            logShowQuickAction();
        }
    }

    /**
     * Builds the Show event with the same Thread and metathread fields as the action events, under
     * the same not-added check.
     */
    @Analytics
    private void logShowQuickAction() {
        ContextWrapper context;

        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }

        Map<String, String> quickActionEventData = new LinkedHashMap<>();
        quickActionEventData.put("Action", String.valueOf("Show"));
        quickActionEventData.put("Thread", String.valueOf(isThreadsEnabled()));
        quickActionEventData.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("MessageList_Quick_Action", quickActionEventData);
        }
    }

    @Override
    public void onRepresentationUpdated(MailThreadRepresentation threadRepresentation) {
        // Writing the representation back into the arguments lets getThreadRepresentation,
        // getFolder and a recreated fragment see it; the header then shows the new thread state.
        getArguments().putParcelable("mail_thread_representation", threadRepresentation);
        headerAdapter.setThread(threadRepresentation);
    }

    @Override
    public void onMessagesInThreadCountUpdated(int count) {
        // A count of zero closes the screen, but only while the fragment is resumed.
        finishIfEmpty(count);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // In edit mode the thread action menu is not added, so only the superclass items remain.
        if (!isInEditMode()) {
            new ActionMenuPopulator().populateMenu(actionMenu, menu);
            // All the actions show: each short word under its picture, so that four or five fit at 360dp.
            for (ActionMenu.Item item : actionMenu.getItems()) {
                ActionMenu.Action action = item.getAction();
                // MOVE and SPAM use the short move and spam strings; every other action uses its
                // own title resource.
                int word = action == PredefinedMenuAction.MOVE.getAction() ? R.string.move
                        : action == PredefinedMenuAction.SPAM.getAction() ? R.string.spam : action.getTitleResId();
                menu.findItem(item.getId()).setActionView(R.layout.action_word_under).setTitleCondensed(getString(word));
            }
            MailViewFragment.bindActionWords(menu, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Outside edit mode the action menu handles the item first. Items it does not handle, and
        // every item in edit mode, go to the superclass.
        if (!isInEditMode() && actionMenu.handleAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishIfEmpty(int emptyLetters) {
        FragmentActivity activity = getActivity();
        // Needs an attached activity, a resumed fragment and a count of exactly zero. With 1
        // message left, the screen stays open.
        if (activity != null && isResumed() && emptyLetters == 0) {
            activity.finish();
        }
    }

    @Override
    public boolean isFlagged() {
        return headerAdapter.getThread().isFlagged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.thread_messages_fragment;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * On each header update, the new messages go to the quick actions tracker and the mails
     * adapter, and the list is refreshed before the superclass callback runs.
     */
    private class ThreadHeadersCallback extends BaseAdvertisingFragment.RefreshCallback {
        @Override
        public void onUpdateHeadersComplete(Object data) {
            // The update data is cast unchecked to a MailItemsHolder of MailMessage.
            onHeadersUpdated((MailItemsHolder<MailMessage>) data);
            super.onUpdateHeadersComplete(data);
        }

        public void onHeadersUpdated(MailItemsHolder<MailMessage> data) {
            getQuickActionsTracker().setItems(data.getItems());
            getMessagesController().getMailsAdapter().setItems((List) data.getItems());
            refreshList();
        }
    }

    private static class ResetPushNotificationsEvent extends MailsAbstractFragment.BaseResetPushNotificationsEvent<ThreadMessagesFragment> {

        protected ResetPushNotificationsEvent(ThreadMessagesFragment owner) {
            super(owner);
        }

        @Override
        protected void appendClearPushParams(final ClearNotificationParams.Builder builder, final CommonDataManager dataManager, final ThreadMessagesFragment owner) {
            // Adds this thread's id to the push-clear parameters, which requires headerAdapter to
            // be set by resume time.
            builder.setThreadId(owner.getThreadId());
        }
    }

    /**
     * Recounts the thread's messages after a mail-level result and finishes the activity when none
     * remain. Before access runs, count is Integer.MAX_VALUE, which is never zero.
     */
    public static class GetThreadMessagesCountInOrdinaryFoldersEvent extends FragmentAccessEvent<ThreadMessagesFragment, EmptyCallHandler> {

        private static final long serialVersionUID = 8798238734050612092L;

        /**
         * Being transient, the intent is not serialized with the event. After deserialization it
         * is null, and the null check before relaunch skips the undo.
         */
        private final transient Intent intent;
        private int count = Integer.MAX_VALUE;

        public GetThreadMessagesCountInOrdinaryFoldersEvent(final ThreadMessagesFragment owner, final Intent intent) {
            super(owner);
            this.intent = intent;
        }

        @Override
        public void access(final AccessCallBackHolder holder) throws AccessibilityException {
            // If the owner or the data manager is unavailable, the throw exits before
            // onEventComplete.
            final ThreadMessagesFragment accessor = getOwnerOrThrow();
            final String threadId = accessor.getThreadId();
            // Refreshes the thread messages loader for the current thread id and takes its count.
            count = getDataManagerOrThrow().getThreadMessagesLoader().refresh(threadId).countOf();
            log.d("GetThreadMessagesCountInOrdinaryFoldersEvent count = " + count);
            // Finishing requires a count of 0 and either a resumed owner or an undo extra. When an
            // intent is present, the undo relaunch follows the finish.
            if (accessor.isResumed() || hasUndoExtra(intent)) {
                if (count == 0) {
                    accessor.getActivity().finish();
                    log.d("GetThreadMessagesCountInOrdinaryFoldersEvent call activity finish. Intent = " + intent);
                    if (intent != null) {
                        accessor.relaunchWithUndo(intent);
                    }
                }
            }
            // Reached on every path that gets past both checks, whether or not the activity
            // finished.
            onEventComplete();
        }

        private boolean hasUndoExtra(final Intent intent) {
            return intent != null && this.intent.hasExtra("extra_undo");
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull final ThreadMessagesFragment newOwner) {
            // Each new owner gets a fresh EmptyCallHandler.
            return new EmptyCallHandler();
        }
    }

}
