package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MessageMenuFragment;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ContextualMailBoxFolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Screen with the mails list and, over it (one pane) or beside it (two panes), the mail of the
 * selected header with its floating message menu. The subclass supplies the containers and the
 * list; this class puts the mail view in and takes it out. Which panel is up survives recreation
 * in the position container's state.
 */
@LogConfig(logLevel = Level.D, logTag = "TwoPanelActivity")
public abstract class TwoPanelActivity extends ReadAnalyticsActivity implements MailActivityInterface,
        MailViewFragmentHost, FolderLoginCallback, MessagesAdapter.SelectionListener, MailViewActionsListener {

    private static final Log LOG = Log.getLog(TwoPanelActivity.class);

    private static final String TAG_MAIL_VIEW = "two_panel_mail_view";
    private static final String TAG_MESSAGE_MENU = "two_panel_message_menu";
    private static final String EXTRA_LAUNCH_HANDLED = "extra_launch_handled";

    private boolean mLaunchHandled;

    @Nullable
    protected abstract ViewGroup getMailViewContainer();

    @Nullable
    protected abstract RelativeLayoutPosition getPositionContainer();

    @Nullable
    protected abstract MailsAbstractFragment getMailsListFragment();

    @Nullable
    protected abstract MessageMenuFragment createMessageMenuFragment();

    @Nullable
    protected abstract ViewGroup getFloatingMenuContainer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a recreated screen does not open the launching mail again
        mLaunchHandled = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_LAUNCH_HANDLED);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the subclass has set up its views and fragments in onCreate; view states are restored
        onFragmentsReady();
    }

    /**
     * The list and the containers exist: the panels are put as the position container says.
     */
    public void onFragmentsReady() {
        onMailsPanelVisibilityChanged(!isMailViewShown());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_LAUNCH_HANDLED, mLaunchHandled);
    }

    @Override
    public void onAccessResumed() {
        super.onAccessResumed();
        if (!mLaunchHandled) {
            mLaunchHandled = true;
            try {
                handleLaunchIntent();
            } catch (AccessibilityException e) {
                LOG.e("cannot handle the launch intent", e);
            }
        }
    }

    /**
     * A new intent is handled on the next resume, once access is checked.
     */
    protected void handleIntent(Intent intent) {
        mLaunchHandled = false;
    }

    /**
     * Opens the mail the intent names ("extra_mail_header_info"), if any, and hands an undo the
     * intent carries ("extra_undo", a finished thread screen's action) to the list.
     */
    protected void handleLaunchIntent() throws AccessibilityException {
        HeaderInfo headerInfo = getIntent().getParcelableExtra("extra_mail_header_info");
        if (headerInfo != null) {
            onHeaderSelected(headerInfo);
        }
        if (getMailsListFragment() != null) {
            getMailsListFragment().handleUndoExtra(getIntent());
        }
    }

    /**
     * The folder or account changed: a mail that does not belong there any more leaves the
     * screen, and the list shows the new folder.
     */
    protected void refreshContent() {
        HeaderInfo headerInfo = getCurrentHeaderInfo();
        if (isMailViewAttached() && (headerInfo == null || !canShowHeader(headerInfo))) {
            closeMailView();
        }
        MailsAbstractFragment list = getMailsListFragment();
        if (list != null && list.getView() != null) {
            list.refreshContent();
        }
    }

    protected boolean canShowHeader(HeaderInfo headerInfo) {
        return headerInfo != null;
    }

    protected boolean canShowMailView() {
        return !isFinishing() && getMailViewContainer() != null;
    }

    protected boolean isMailViewAttached() {
        return findFragmentByTag(TAG_MAIL_VIEW) != null;
    }

    public boolean isMailViewShown() {
        RelativeLayoutPosition position = getPositionContainer();
        return position != null && position.isMailViewShown() && isMailViewAttached();
    }

    /**
     * Makes the header the current one and shows its mail, when the screen can show it now.
     */
    protected void onHeaderSelected(HeaderInfo headerInfo) {
        setCurrentHeaderState(new HeaderInfoState(headerInfo));
        ViewGroup container = getMailViewContainer();
        if (container == null || !canShowMailView() || !canShowHeader(headerInfo)) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(container.getId(), MailViewFragment.newInstance(headerInfo, true), TAG_MAIL_VIEW);
        ViewGroup menuContainer = getFloatingMenuContainer();
        if (menuContainer != null && getMessageMenuFragment() == null) {
            MessageMenuFragment menu = createMessageMenuFragment();
            if (menu != null) {
                transaction.add(menuContainer.getId(), menu, TAG_MESSAGE_MENU);
            }
        }
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        onMailsPanelVisibilityChanged(false);
        sendMessageViewAnalytics();
    }

    @Override
    public void onMessageShown(String mailMessageId) {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onMessageProtected(String mailMessageId) {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPrepareMenu() {
    }

    @Override
    public void onMessageSelected(@NonNull MailMessage mailItem) {
        onListItemSelected(mailItem);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onThreadRepresentationSelected(@NonNull MailThreadRepresentation representation) {
        MailsAbstractFragment list = getMailsListFragment();
        HeaderInfo headerInfo = list == null ? null
                : ((BaseMessagesController) list.getMessagesController()).getHeaderInfoFromItem(representation);
        if (headerInfo != null && headerInfo.hasMultipleMessages()) {
            // A thread of several messages opens on the thread screen its header names (VIEW_THREAD).
            startActivity(headerInfo.getViewActivityIntent(this));
        } else {
            onListItemSelected(representation);
        }
    }

    @Override
    public void onMetaThreadSelected(@NonNull MetaThread metaThread) {
        // A meta thread opens its folder through its own actions (BaseMessagesController.MetaThreadActions).
    }

    /**
     * A row tapped in the list: its mail is shown as the list's controller describes it.
     */
    @SuppressWarnings("unchecked")
    private void onListItemSelected(MailListItem<?> item) {
        MailsAbstractFragment list = getMailsListFragment();
        HeaderInfo headerInfo = list == null ? null : ((BaseMessagesController) list.getMessagesController()).getHeaderInfoFromItem(item);
        if (headerInfo != null && ContextualMailBoxFolder.isDraft(headerInfo.getFolderId())) {
            // A draft is finished on the compose screen its header's intent opens, not read here.
            startActivity(headerInfo.getViewActivityIntent(this));
        } else if (list != null) {
            onHeaderSelected(headerInfo);
        }
    }

    /**
     * Takes the mail view and its menu away and brings the list back.
     */
    protected void closeMailView() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment mailView = findFragmentByTag(TAG_MAIL_VIEW);
        if (mailView != null) {
            transaction.remove(mailView);
        }
        Fragment menu = findFragmentByTag(TAG_MESSAGE_MENU);
        if (menu != null) {
            transaction.remove(menu);
        }
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        setCurrentHeaderState(null);
        onMailsPanelVisibilityChanged(true);
    }

    /**
     * On one pane the mail view covers the list; on two panes both stay in sight.
     */
    public void onMailsPanelVisibilityChanged(boolean mailsPanelVisible) {
        RelativeLayoutPosition position = getPositionContainer();
        if (position != null) {
            position.setMailViewShown(!mailsPanelVisible);
        }
        ViewGroup mailViewContainer = getMailViewContainer();
        if (mailViewContainer != null) {
            mailViewContainer.setVisibility(mailsPanelVisible && !SlideStackActivity.hasTwoPanes(getResources())
                    ? View.GONE : View.VISIBLE);
        }
        ViewGroup menuContainer = getFloatingMenuContainer();
        if (menuContainer != null) {
            menuContainer.setVisibility(mailsPanelVisible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only the active mail view offers its options menu.
     */
    public void setMailViewActive(boolean active) {
        MailViewFragment mailView = getMailViewFragment();
        if (mailView != null) {
            mailView.setMenuVisibility(active);
        }
    }

    public void onSubjectChanged(String subject) {
        if (isMailViewShown()) {
            setTitle(subject);
        }
    }

    @Nullable
    @Override
    public MailViewFragment getMailViewFragment() {
        return (MailViewFragment) findFragmentByTag(TAG_MAIL_VIEW);
    }

    @Nullable
    public MessageMenuFragment getMessageMenuFragment() {
        return (MessageMenuFragment) findFragmentByTag(TAG_MESSAGE_MENU);
    }

    @Nullable
    @Override
    protected MailViewFragment getMailFragment() {
        return getMailViewFragment();
    }

    @Nullable
    @Override
    protected HeaderInfo getCurrentHeaderInfo() {
        HeaderInfoState state = getCurrentHeaderState();
        return state == null ? null : state.getHeaderInfo();
    }

    @Override
    protected boolean isLaunchFromPush() {
        return getIntent().getBooleanExtra("from_push", false);
    }

    @Override
    protected DataManager getProfile() {
        return getDataManager();
    }

    @Nullable
    @Override
    protected String getLogin() {
        return getDataManager().getActiveLogin();
    }

    @Override
    public void onBackPressed() {
        if (isMailViewShown()) {
            closeMailView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * An action done on the shown mail elsewhere (moved, deleted, marked as spam) takes it out of
     * the folder, so its view closes.
     */
    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        if (isEntityActionResult(requestCode, resultCode, data) && isMailViewAttached()) {
            closeMailView();
        }
    }

    /**
     * An action on the shown mail finished in its dialog: the list offers to undo it, and a mail
     * that left the folder closes.
     */
    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onDialogResult(requestCode, resultCode, data);
        MailsAbstractFragment list = getMailsListFragment();
        if (list != null) {
            list.handleActivityResult(requestCode, resultCode, data);
        }
        if (isEntityActionResult(requestCode, resultCode, data) && isMailViewAttached()) {
            closeMailView();
        }
    }

    protected boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Asks the user for runtime permissions; the answer comes with the request code.
     */
    public void startRequestPermissions(List<Permission> permissions) {
        requestAppPermissions(permissions, RequestCode.GET_PERMISSIONS_FOR_ACTIVITY);
    }

    protected void requestAppPermissions(List<Permission> permissions, RequestCode requestCode) {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        ActivityCompat.requestPermissions(this, names, requestCode.id());
    }

    @Override
    public void onFolderLoginCompleted(MailBoxFolder folder) {
        getFolderCallbacks().onFolderLoginCompleted(folder);
        refreshContent();
    }

    @Override
    public void onFolderLoginDenied() {
        getFolderCallbacks().onFolderLoginDenied();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        getFolderCallbacks().onFolderLoginCancelled(folder);
        refreshContent();
    }
}
