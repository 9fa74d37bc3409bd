/*
 * Runs the main mailbox screen: a left drawer with the folder list, the mail list, and a mail view
 * pane that the TwoPanelActivity base class manages, plus the toolbar, snackbars and tutorial
 * hooks. onCreate builds the toolbar, drawer and snackbar updaters and starts the account access
 * event. onResume and onPause add and remove the data manager and send-progress listeners, and
 * onPostResume and onStop register and remove the drawer listener. The actionBarConfiguration
 * field (STANDARD or META_THREADS) is state shared with the nested enum; it decides back, home and
 * navigation-icon behaviour and survives recreation through the saved instance state. When
 * configuration arrives or fails, the nested access events check privacy agreements and messages
 * whose sending is outdated, and the configuration observer is then detached.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;
import com.nobu_games.android.view.web.MailWebView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.LicenseAgreementManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsEvaluator;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.ConfigurationReceiver;
import ru.pelraro.config.DetachableConfigurationObserver;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.OutdatedMailSendingDialog;
import ru.pelraro.ctrl.dialogs.PrivacyAgreementChangedDialog;
import ru.pelraro.fragments.adapter.AdPositionStrategy;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.mailbox.MessageMenuFragment;
import ru.pelraro.fragments.mailbox.ReplyMessageMenuFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import android.support.v4.widget.DrawerLayout;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.promohighlight.HighlightStore;
import ru.pelraro.mailbox.OnMailItemSelectedListener;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.SendingMessageSnackBarUpdater;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.SendMessageProgressHolder;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.actionbar.ActionBarHelperBase;
import ru.pelraro.util.ActivityHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends TwoPanelActivity implements
        MailWebView.ActionModeListener, ConfigurationReceiver,
        AdPositionStrategy.Listener, MessageMenuFragment.MessageMenuListener, SnackbarListener, OnMailItemSelectedListener,
        DataManager.AccountsChangeListener, DataManager.LogoutLastAccountListener, DataManager.OnFolderNotExistsListener,
        ActionBarProvider, DrawerController, ReplyActionsListener, TutorialHost, SnackbarHost, ToolbarController,
        FolderSelectionListener, MetaThreadsProvider, TutorialComponentsProvider, TutorialAwareActivity,
        TutorialStarter, TutorialResolver {

    private static final Log LOG = Log.getLog(SlideStackActivity.class);

    /**
     * Bundle key that onSaveInstanceState writes actionBarConfiguration under and
     * restoreActionBarConfiguration reads it back from.
     */
    private static final String EXTRA_ACTION_BAR_CONFIGURATION = "extra_action_bar_configuration";
    /**
     * Tag used to find an existing mail list fragment before adding one, and to look it up later.
     */
    private static final String FRAGMENT_TAG_MAILS = "navigation_drawer_mails";
    /**
     * Tag used to find an existing folder list fragment before adding one, and to look it up
     * later.
     */
    private static final String FRAGMENT_TAG_FOLDERS = "navigation_drawer_folders";

    /**
     * A single listener instance lets registerDrawerListener remove exactly this object before
     * adding it again, so repeated onPostResume calls never register it twice.
     */
    @NonNull
    private final DrawerListener drawerListener = new DrawerListener();

    private ActionBarHelper actionBarHelper;
    private MailsFragment mailsFragment;
    private ExpandedDrawerLayout drawerLayout;
    /**
     * Attaches snackbars to the coordinator layout; used directly by showSnackbar when no mail
     * list fragment is cached, and wrapped by sendingMessageSnackBarUpdater.
     */
    private SnackbarUpdater snackbarUpdater;
    private SendingMessageSnackBarUpdater sendingMessageSnackBarUpdater;
    // The send status comes from the sending service's thread; the snackbar shows it on this one.
    private final ProgressListener<SendMessageProgressDetachableStatus> sendingStatusListener = new ProgressListener<SendMessageProgressDetachableStatus>() {
        @Override
        public void updateProgress(final SendMessageProgressDetachableStatus status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null status leaves the snackbar unchanged.
                    if (status != null) {
                        sendingMessageSnackBarUpdater.updateSnackBarView(status);
                    }
                }
            });
        }
    };
    /**
     * Highlight store located in onCreate; it supplies the settings-button and toolbar-counter
     * highlight flags and is asked to promote the toolbar counter whenever the drawer opens.
     */
    private HighlightStore mainController;
    private CustomToolbar toolbar;
    @Nullable
    private DetachableConfigurationObserver configurationObserver;
    /**
     * STANDARD on a fresh launch; restoreActionBarConfiguration replaces it from the saved state,
     * and handleLaunchIntent may switch it to META_THREADS.
     */
    private ActionBarConfiguration actionBarConfiguration = ActionBarConfiguration.STANDARD;
    private ActivityTutorialDelegate tutorialDelegate;
    /**
     * Created lazily by getActionBarListener and then reused.
     */
    private ActionBarHelper.ActionBarListener actionBarListener;

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so the tutorial getters return a delegate even if the
        // base class's onCreate calls one of them.
        tutorialDelegate = createTutorialDelegate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_stack);
        // The configuration is restored before any toolbar or drawer setup, so later reads of it
        // during onCreate see the saved value.
        restoreActionBarConfiguration(savedInstanceState);
        setupToolbar();
        // Must run before getMailsFragment or getFoldersFragment is used, because it is the code
        // that adds those fragments.
        setupDrawer();
        ViewGroup snackBarViewAttachPoint = (ViewGroup) findViewById(R.id.coordinator_layout);
        // Snackbars attach to the coordinator layout rather than to a single fragment's view.
        snackbarUpdater = new SnackbarUpdater(snackBarViewAttachPoint, getLayoutInflater(), getContext());
        sendingMessageSnackBarUpdater = new SendingMessageSnackBarUpdater(snackbarUpdater);
        findViewById(R.id.compose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WriteActivity.createIntent(getContext(), WriteActivity.class));
            }
        });
        mainController = Locator.from(getContext()).locate(HighlightStore.class);
        // Runs ActivityHelper.prepareForIpc on the executor keyed "IPC", through the arbiter, and
        // holds the activity only weakly while the command waits.
        new IpcActivityCommand(this).execute(ArbiterProvider.getArbiter(this));
        startAccessEvent(new ChangeAccountAccessEvent(getOwner()));
        // LinkedHashMap keeps the analytics parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<String, String>();
        final boolean fromPush = isLaunchFromPush();
        params.put("fromPush", String.valueOf(fromPush));
        final ThreadFolderEvaluator evaluator = new ThreadFolderEvaluator(getApplicationContext());
        // resolveThread must be called first because it sets the flag that isProfileMissing reads
        // next; with no profile it returns "" and the flag becomes true.
        params.put("Thread", String.valueOf(evaluator.resolveThread("")));
        final boolean profileMissing = evaluator.isProfileMissing();
        final FoldersFragment.FolderStatisticEvaluator folderStatisticEvaluator = new FoldersFragment.FolderStatisticEvaluator();
        // Folder_name is the evaluator's statistic name for the current folder id.
        params.put("Folder_name", String.valueOf(folderStatisticEvaluator.getFolderStatisticName(getCurrentFolderId())));
        // the event is only sent when neither evaluator flags its value
        final boolean skipTracking = profileMissing || folderStatisticEvaluator.isStatisticEnabled();
        // No event is sent when the activity itself is AnalyticsAware.
        if (!((Object) this instanceof AnalyticsAware) && !skipTracking) {
            AnalyticsTracker.from(this).trackEvent("MessageList_View", params);
        }
    }

    private void restoreActionBarConfiguration(Bundle savedInstanceState) {
        // A null bundle means a first launch, so the STANDARD default is kept.
        if (savedInstanceState != null) {
            actionBarConfiguration = (ActionBarConfiguration) savedInstanceState.getSerializable(EXTRA_ACTION_BAR_CONFIGURATION);
        }
    }

    private void setupDrawer() {
        // The folder frame's width is set from ExpandedDrawerLayout.getDrawerWidth before any
        // fragment is placed in it.
        drawerLayout = (ExpandedDrawerLayout)findViewById(R.id.drawer_layout);
        final View folderView = drawerLayout.findViewById(R.id.folders_fragment_frame);
        final ViewGroup.LayoutParams layoutParams = folderView.getLayoutParams();
        layoutParams.width = ExpandedDrawerLayout.getDrawerWidth(getApplicationContext());
        folderView.setLayoutParams(layoutParams);

        // After recreation the fragment manager has already restored fragments under these tags;
        // adding them again would place a second copy in the frame.
        if(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAILS) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.mail_fragment_frame, new MailsFragment(), FRAGMENT_TAG_MAILS).commit();
        }
        if(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_FOLDERS) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.folders_fragment_frame, new FoldersFragment(), FRAGMENT_TAG_FOLDERS).commit();
        }
        // Applies the commits above immediately, so tag lookups made right after onCreate return
        // the fragments instead of null.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void registerDrawerListener() {
        // Removing before adding makes the call idempotent: the listener ends up registered once
        // however often this runs.
        removeDrawerListener();
        drawerLayout.addDrawerListener(drawerListener);
    }

    private void removeDrawerListener() {
        drawerLayout.removeDrawerListener(drawerListener);
    }

    private void setupToolbar() {
        toolbar = (CustomToolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView tvTitle = (TextView) toolbar.getTitleView();
        // Long folder titles are shortened in the middle, keeping both their start and their end
        // visible.
        tvTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    private ActivityTutorialDelegate createTutorialDelegate() {
        return new ActivityTutorialDelegate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is reset on every resume, before the listeners are added and the
        // configuration is checked.
        getActionBarHelper().reset();
        // These two listeners are removed again in onPause, so they are only active while the
        // screen is resumed.
        getDataManager().addAccountsChangeListener(this);
        getDataManager().addOnFolderNotExistsListener(this);
        // A meta folder keeps its META_THREADS configuration across a resume; any other folder
        // returns to STANDARD.
        resetActionBarIfNotMeta();
        attachConfigurationObserver();
        // Send progress is only routed to this screen while it is resumed; onPause removes the
        // listener.
        Locator.from(getContext()).locate(SendMessageProgressHolder.class).setListener(sendingStatusListener);
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // Every request, whatever permissions it contains, is sent with the
        // GET_EXTERNAL_STORAGE_PERMISSION request code.
        requestAppPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    private void attachConfigurationObserver() {
        // The null check prevents a second observer while one is attached; once the observer has
        // been detached after a result, the next onResume attaches a new one and the startup
        // events can run again.
        if (configurationObserver == null) {
            configurationObserver = new DetachableConfigurationObserver();
            // Results are delivered on the main thread; onAttach then binds this activity as the
            // ConfigurationReceiver.
            ConfigurationRepository.from(getApplicationContext()).getConfigurationFuture().observe(ThreadSchedulers.mainThread(), configurationObserver);
            configurationObserver.onAttach(this);
        }
    }

    private void resetActionBarIfNotMeta() {
        if (!MailBoxFolder.isMetaFolder(getCurrentFolderId())) {
            resetActionBarConfiguration();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current configuration so restoreActionBarConfiguration can bring it back
        // after recreation.
        outState.putSerializable(EXTRA_ACTION_BAR_CONFIGURATION, actionBarConfiguration);
    }
    @Override
    protected boolean canShowHeader(HeaderInfo headerInfo) {
        // A header is shown only if the base class allows it, it belongs to the current account
        // and folder, and the mail list already has an adapter.
        return super.canShowHeader(headerInfo) && isCurrentFolderInfo(headerInfo) && getMailsFragment().getMailsAdapter() != null;
    }

    @Override
    protected boolean canShowMailView() {
        // The mail view stays hidden while the mail list is in its own selection action mode.
        return super.canShowMailView() && !getMailsFragment().isInActionMode();
    }

    /**
     * Example: with current login "a" and folder 5, a header for account "a" in folder 5 matches,
     * one in folder 7 matches only if folder 5 is virtual, and a header with a null account name
     * or no current profile never matches.
     */
    public boolean isCurrentFolderInfo(HeaderInfo info) {
        MailboxProfile currentAccount = getDataManager().getMailboxContext().getProfile();
        String currentLogin = currentAccount == null ? null : currentAccount.getLogin();
        long currentFolder = getDataManager().getCurrentFolderId();
        return info.getAccountName() != null &&
                info.getAccountName().equals(currentLogin) && (MailBoxFolder.isVirtual(currentFolder) || info.getFolderId() == currentFolder);
    }

    /**
     * Returns a boxed Long; callers compare it with 0 after unboxing.
     */
    private Long getCurrentFolderId() {
        return getDataManager().getCurrentFolderId();
    }

    @Nullable
    @Override
    protected ViewGroup getMailViewContainer() {
        return (ViewGroup) findViewById(R.id.mail_view_fragment_container);
    }

    @Nullable
    @Override
    protected RelativeLayoutPosition getPositionContainer() {
        return (RelativeLayoutPosition) findViewById(R.id.container);
    }

    @Nullable
    @Override
    protected MailsAbstractFragment getMailsListFragment() {
        // Null until onFragmentsReady caches the mail list fragment.
        return mailsFragment;
    }

    @Nullable
    @Override
    protected MessageMenuFragment createMessageMenuFragment() {
        // The floating menu on this screen is the reply variant.
        return new ReplyMessageMenuFragment();
    }

    @Nullable
    @Override
    protected ViewGroup getFloatingMenuContainer() {
        return (ViewGroup) findViewById(R.id.floating_menu_fragment_container);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Facebook-like and plus-one results go to the mail list fragment first; the base class
        // still receives every result afterwards.
        if(isSocialRequest(requestCode) && mailsFragment != null) {
            mailsFragment.onSocialActivityResult(requestCode, resultCode, data);
        }
        super.onRequestResult(requestCode, resultCode, data);
    }

    private boolean isSocialRequest(RequestCode requestCode) {
        return requestCode == RequestCode.FACEBOOK_LIKE || requestCode == RequestCode.PLUS_ONE;
    }

    @Override
    public void onFragmentsReady() {
        // Caches the mail list fragment once, before the base class reacts to the fragments being
        // ready.
        if (mailsFragment == null) {
            mailsFragment = getMailsFragment();
        }
        super.onFragmentsReady();
    }

    @Override
    public boolean isMetaThreadsMode() {
        return actionBarConfiguration == ActionBarConfiguration.META_THREADS;
    }

    @Override
    protected boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data) {
        // Counts as an entity action only when the result is OK and the request code maps to an
        // EntityAction.
        return resultCode == Activity.RESULT_OK && EntityAction.from(requestCode) != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getDataManager().removeAccountsChangeListener(this);
        getDataManager().removeOnFolderNotExistsListener(this);
        Locator.from(getContext()).locate(SendMessageProgressHolder.class).removeListener(sendingStatusListener);
        // The sending snackbar is detached after its progress listener has been removed, so no
        // further updates reach it.
        sendingMessageSnackBarUpdater.onDetach();
    }

    @Override
    protected void onStop() {
        // Paired with registerDrawerListener in onPostResume.
        releaseDrawerListener();
        super.onStop();
    }

    @Analytics
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so handleIntent and handleLaunchIntent read the new one
        // through getIntent.
        setIntent(intent);
        handleIntent(intent);
        startAccessEvent(new ChangeAccountAccessEvent(getOwner()));

        // Same MessageList_View event as in onCreate, but without the Thread parameter or the
        // missing-profile check.
        Map<String, String> params = new LinkedHashMap<String, String>();
        final boolean fromPush = isLaunchFromPush();
        params.put("fromPush", String.valueOf(fromPush));
        final FoldersFragment.FolderStatisticEvaluator evaluator = new FoldersFragment.FolderStatisticEvaluator();
        params.put("Folder_name", String.valueOf(evaluator.getFolderStatisticName(getCurrentFolderId())));
        final boolean skipTracking = evaluator.isStatisticEnabled();
        if (!((Object) this instanceof AnalyticsAware) && !skipTracking) {
            AnalyticsTracker.from(this).trackEvent("MessageList_View", params);
        }
    }

    @Override
    protected void handleLaunchIntent() throws AccessibilityException {
        if (isMetaThreadIntent(getIntent())) {
            // The folder id comes from the extra, with 0 when it is absent.
            final long folderId = getIntent().getLongExtra("extra_meta_thread_folder", 0);
            // Set before the folder is applied, so the refresh and the action bar update already
            // see META_THREADS.
            actionBarConfiguration = ActionBarConfiguration.META_THREADS;
            setFolderIdAndRefresh(folderId);
            actionBarConfiguration.configureActionBar(this);
            // drop the meta thread action so it is not handled again
            setIntent(new Intent(this, SlideStackActivity.class));
        } else {
            super.handleLaunchIntent();
        }
    }

    private boolean isMetaThreadIntent(@NonNull Intent intent) {
        // A null action never matches, since equals is called on the resource string.
        return getString(R.string.action_open_meta_thread_folder).equals(intent.getAction());
    }

    @Override
    public void onFolderSelected(Long folderId) {
        // Closes the drawer, returns to STANDARD, then applies the folder, so picking any folder
        // leaves meta thread mode.
        if (isDrawerOpen()) {
            closeDrawer();
        }

        resetActionBarConfiguration();
        setFolderIdAndRefresh(folderId);
    }

    private void setFolderIdAndRefresh(long folderId) {
        // The folder id is set before the refresh, so refreshContent loads the new folder.
        getDataManager().setFolderId(folderId);
        refreshContent();
    }

    @Override
    protected void refreshContent() {
        super.refreshContent();
        // Passes false as the second flag, whereas onSubjectChanged passes whether a mail view
        // fragment exists.
        getActionBarHelper().update(true, false);
    }

    MailsFragment getMailsFragment() {
        // Returns null when no fragment is registered under the tag.
        return (MailsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAILS);
    }

    @Nullable
    private FoldersFragment getFoldersFragment() {
        return (FoldersFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_FOLDERS);
    }

    @Override
    public void onAccountSelected(MailboxProfile profile) {
        // SwitchAccountEvent also moves to folder 0 once the account is set.
        startAccessEvent(new SwitchAccountEvent(this, profile));
        refreshContent();
    }

    @Override
    public void onSubjectChanged(String subject) {
        super.onSubjectChanged(subject);
        getActionBarHelper().update(true, hasMailViewFragment());
    }

    @Override
    public void onMessageMenuRequested() {
        MessageMenuFragment messageMenu = getMessageMenuFragment();
        if (messageMenu != null) {
            // Opens or closes the floating message menu, whichever it is not currently in.
            messageMenu.toggleMenu();
        }
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        // Created on first use without action mode; onActionModeStarted and onActionModeFinished
        // replace it.
        if(actionBarHelper == null) {
            actionBarHelper = createActionBarHelper(false);
        }
        return actionBarHelper;
    }

    private ActionBarHelper createActionBarHelper(boolean actionModeOn) {
        // In action mode the helper drives the action mode bar; otherwise it drives the toolbar
        // layout, using the mode chosen in settings.
        final int viewId = actionModeOn ? R.id.action_mode_bar : R.id.toolbar_layout;
        return ActionBarHelperBase.create(findViewById(R.id.container), findViewById(viewId), BaseSettingsActivity.getActionBarMode(this));
    }

    @Override
    public ActionBarHelper.ActionBarListener getActionBarListener() {
        if (actionBarListener == null) {
            actionBarListener = new PanelStateListener();
        }
        return actionBarListener;
    }

    public class PanelStateListener extends ActionBarHelper.ActionBarCallbacks {
        @Override
        public void onVisibilityChanged(boolean actionBarVisible) {
            // Same as passing actionBarVisible && hasMailViewFragment(): a hidden bar always gets
            // false as the second flag.
            getActionBarHelper().update(actionBarVisible, false == actionBarVisible ? false : hasMailViewFragment());
        }
    }

    public void setNavigationIcon(Drawable indicator) {
        // STANDARD uses the icon it is given; META_THREADS ignores it and shows the up arrow.
        actionBarConfiguration.setNavigationIcon(this, indicator);
    }

    @Override
    public void onMailsPanelVisibilityChanged(boolean mailsPanelVisible) {
        super.onMailsPanelVisibilityChanged(mailsPanelVisible);
        // The mail view counts as active exactly when the mails panel is hidden.
        setMailViewActive(!mailsPanelVisible);
        MailViewFragment mailViewFragment = getMailViewFragment();
        if (mailViewFragment != null) {
            // Showing the mails panel ends any text-selection action mode in the mail view and
            // hides the message menu.
            if (mailsPanelVisible) {
                mailViewFragment.finishActionMode();
            }
        }
        MessageMenuFragment messageMenu = getMessageMenuFragment();
        if (messageMenu != null) {
            if (mailsPanelVisible) {
                messageMenu.hideMenu();
            }
            HeaderInfo headerInfo = getCurrentHeaderInfo();
            // Message actions are disabled only when the current header is in the outbox; a null
            // header leaves them enabled.
            messageMenu.setActionsEnabled(!(headerInfo != null && MailBoxFolder.isOutbox(headerInfo.getFolderId())));
        }
        if (mailsPanelVisible) {
            getActionBarHelper().update(true, hasMailViewFragment());
        }
        // The tablet toolbar expands while the mail list is hidden and collapses when it is shown.
        getTabletToolbar().setExpanded(!mailsPanelVisible);
        getSupportActionBar().invalidateOptionsMenu();
    }

    public CustomTabletLandscapeToolbar getTabletToolbar() {
        // Reads the same R.id.toolbar view that setupToolbar stores as a CustomToolbar.
        return (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
    }

    private boolean hasMailViewFragment() {
        return getMailViewFragment() != null;
    }

    @Override
    public void onSelectionChanged(int selectedCount, int totalCount, @NonNull SelectionChangedReason reason, boolean mergeChoiceWithSelection) {
        // Menu items are rebuilt so they reflect the new selection counts.
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        // Menu items are rebuilt whenever selection mode is entered or left.
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onActionModeStarted() {
        // Called when the mail web view starts its own action mode; the mail list's action mode is
        // closed first so only one is active.
        getMailsFragment().closeActionMode();
        // INVISIBLE rather than GONE keeps the toolbar's space in the layout while the action mode
        // bar covers it.
        findViewById(R.id.toolbar_layout).setVisibility(View.INVISIBLE);
        // From here on, action bar updates go to the action mode bar.
        actionBarHelper = createActionBarHelper(true);
        MessageMenuFragment messageMenuFragment = getMessageMenuFragment();
        if (messageMenuFragment != null) {
            messageMenuFragment.updateState();
        }
        getMailViewFragment().initToolbar();
    }

    @Override
    public void onActionModeFinished() {
        // Reverses onActionModeStarted: the toolbar returns and the helper is rebuilt on the
        // toolbar layout.
        findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
        actionBarHelper = createActionBarHelper(false);
        MessageMenuFragment messageMenuFragment = getMessageMenuFragment();
        if (messageMenuFragment != null) {
            messageMenuFragment.updateState();
        }
        getMailViewFragment().initToolbar();
    }

    @Override
    public View getActiveContentView() {
        // Returns the mail view container while a mail is shown, otherwise the mail list's view,
        // or null if that fragment is missing.
        if (isMailViewShown()) {
            return getMailViewContainer();
        }
        MailsFragment mailsFragment = getMailsFragment();
        return mailsFragment == null ? null : mailsFragment.getView();
    }

    @Override
    public void onReplyClicked() {
        // Reply, reply all and forward do nothing when no mail view fragment is attached.
        if (getMailViewFragment() != null) {
            getMailViewFragment().reply();
        }
    }

    @Override
    public void onReplyAllClicked() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().replyAll();
        }
    }

    @Override
    public void onForwardClicked() {
        if (getMailViewFragment() != null) {
            getMailViewFragment().forward();
        }
    }

    @Override
    public void onLogout(MailboxProfile profile) {
        // Starts the logout flow for this login and closes the screen.
        SplashScreenActivity.startLogoutActivity(this, profile.getLogin());
        finish();
    }

    public static boolean hasTwoPanes(Resources resources) {
        // Reads a boolean resource, so the answer depends on the resource qualifiers of the
        // current configuration.
        return resources.getBoolean(R.bool.has_two_panes);
    }

    public void openDrawer() {
        // Opens the left drawer only when it is not already open; closeDrawer has the same guard.
        if(!isDrawerOpen()) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void closeDrawer() {
        if(isDrawerOpen()) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registered after resume completes and removed in onStop.
        registerDrawerListener();
    }

    public void releaseDrawerListener() {
        removeDrawerListener();
    }

    @Override
    public void onAccountLoggedIn(@NonNull MailboxProfile account) {
        resetActionBarConfiguration();
        // Meta folder tracking is enabled only when the drawer is open at the moment of login.
        refreshFoldersIfOpen();
    }

    private void refreshFoldersIfOpen() {
        if (isDrawerOpen()) {
            FoldersFragment foldersFragment = (FoldersFragment) findFragmentByTag(FRAGMENT_TAG_FOLDERS);
            foldersFragment.enableMetaFolderTracking();
        }
    }

    @Override
    public void onAccountLoggedOut(@NonNull MailboxProfile account) {
        resetActionBarConfiguration();
    }

    private void resetActionBarConfiguration() {
        // configureActionBar asks the mail list fragment to redraw its action bar for the new
        // configuration.
        actionBarConfiguration = ActionBarConfiguration.STANDARD;
        actionBarConfiguration.configureActionBar(this);
    }

    @Override
    public void onFolderNotExists() {
        resetActionBarConfiguration();
    }

    @Override
    public void onConfigurationReceived(Configuration configuration) {
        // Startup events come first, then the highlight state is applied, and the observer is
        // detached last so no further result arrives.
        postStartupEvents();
        updateFoldersAndToolbar();
        detachConfigurationObserver();
    }

    private void updateFoldersAndToolbar() {
        FoldersFragment foldersFragment = getFoldersFragment();
        if (foldersFragment != null) {
            // The settings-button highlight goes to the folder list, and the toolbar-counter
            // highlight goes to the menu button.
            foldersFragment.onProfileSelected(mainController.isSettingsButtonHighlighted());
        }
        toolbar.setMenuHighlighted(mainController.isToolbarCounterHighlighted());
    }

    @Override
    public void onFailed() {
        postStartupEvents();
        detachConfigurationObserver();
    }

    private void postStartupEvents() {
        // Both checks are skipped while the activity is finishing.
        if (!isFinishing()) {
            startAccessEvent(new PrivacyAgreementEvent(getOwner()));
            startAccessEvent(new DetectOutdatedSendingMailsEvent(getOwner()));
        }
    }

    private void detachConfigurationObserver() {
        if (configurationObserver != null) {
            configurationObserver.onDetach();
            configurationObserver = null;
        }
    }

    @Override
    public TutorialDelegate getTutorialDelegate() {
        // This getter and the next three return the same delegate, seen through different
        // interfaces.
        return tutorialDelegate;
    }

    @Override
    public TutorialStateChecker getTutorialStateChecker() {
        return tutorialDelegate;
    }

    @Override
    public SlideTutorialController getSlideTutorialController() {
        return tutorialDelegate;
    }

    @Override
    public TutorialHandler getTutorialHandler() {
        return tutorialDelegate;
    }

    @Override
    public void start() {
        tutorialDelegate.start();
    }

    @Override
    public void onTutorialShown() {
        tutorialDelegate.onTutorialShown();
    }

    @Override
    public SnackbarUpdater getSnackbarUpdater() {
        return snackbarUpdater;
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first step that accepts it: close the drawer, then the mail list
        // fragment, then the current configuration, and finally the default behaviour.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            MailsAbstractFragment mailsAbstractFragment = (MailsAbstractFragment) findFragmentByTag(FRAGMENT_TAG_MAILS);
            if (mailsAbstractFragment == null || !mailsAbstractFragment.handleBackPressed()) {
                // In STANDARD this returns false only in folder 0; in META_THREADS it always
                // returns to folder 0 and consumes the press.
                if (!actionBarConfiguration.onBackPressed(this)) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key behaves like the home button and is always consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            onHomeButtonClicked();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the observer if configuration never arrived while the screen was alive.
        detachConfigurationObserver();
        super.onDestroy();
    }

    @Override
    protected boolean isMailViewAttached() {
        return getMailViewFragment() != null;
    }

    @Override
    protected void onHeaderSelected(HeaderInfo headerInfo) {
        super.onHeaderSelected(headerInfo);
        // Keeps the mail list's selection in step with the header the base class selected.
        getMailsFragment().selectHeader(headerInfo);
    }

    @Override
    public void onHomeButtonClicked() {
        // META_THREADS handles home by returning to folder 0; STANDARD declines, so the drawer is
        // toggled.
        if (!actionBarConfiguration.onHomePressed(this)) {
            toggleDrawerFromHome();
        }
    }

    @Override
    public boolean isMailViewMode() {
        return isMailViewShown();
    }

    @Override
    public int getToolbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    private void toggleDrawerFromHome() {
        // Ignored unless the activity is resumed.
        if (isActivityResumed()) {
            // 0 is DrawerLayout's unlocked mode, so the drawer can be opened here even if it was
            // locked before.
            drawerLayout.setDrawerLockMode(0);
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
                openDrawerAndRefresh();
            }
        }
    }

    private void openDrawerAndRefresh() {
        // The analytics event reads the highlight flag before promoteToolbarCounterFeature runs.
        trackMenuOpen();
        mainController.promoteToolbarCounterFeature();
        updateFoldersAndToolbar();
    }

    @Analytics
    private void trackMenuOpen() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("highlighted", String.valueOf(isMenuButtonHighlighted()));
        // No event is sent when the activity itself is AnalyticsAware.
        if (!((Object) this instanceof AnalyticsAware)) {
            AnalyticsTracker.from(this).trackEvent("MenuOpen_Action", params);
        }
    }

    @Keep
    private String isMenuButtonHighlighted() {
        // Returns the text "true" or "false", not a boolean.
        return Boolean.toString(mainController.isToolbarCounterHighlighted());
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Cancelling login to a non-zero folder falls back to folder 0; cancelling it for folder 0
        // moves to the next account or closes the screen. The base class is called in both cases.
        if (folder.getId() != 0) {
            getDataManager().setFolderId(0);
        } else {
            switchToNextAccountOrFinish();
        }
        super.onFolderLoginCancelled(folder);
    }

    private void switchToNextAccountOrFinish() {
        // Relies on the data manager being a DefaultDataManagerImpl; a null next profile means no
        // other account is left.
        MailboxProfile profile = ((DefaultDataManagerImpl) getDataManager()).getNextMailboxProfile();
        if (profile != null) {
            getDataManager().setAccount(profile);
        } else {
            finish();
        }
    }

    @Override
    public void setToolbarTag(String login) {
        final View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar's tag is set to the login; when the view is absent, nothing happens.
            toolbar.setTag(login);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        // Uses the mail list fragment's own result when it is cached; otherwise the shared updater
        // shows the message and the call reports true.
        if (mailsFragment != null) {
            return mailsFragment.showSnackbar(message);
        }
        snackbarUpdater.show(message);
        return true;
    }

    /**
     * Meta folder tracking is enabled on open and disabled on close, so it is on only while the
     * drawer is open; the folder adapter is likewise reloaded on open and cleared on close.
     */
    private class DrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerOpened(View drawerView) {
            FoldersFragment foldersFragment = (FoldersFragment) findFragmentByTag(FRAGMENT_TAG_FOLDERS);
            foldersFragment.reloadFolders();
            MailsAbstractFragment mailsAbstractFragment = getMailsListFragment();
            if (mailsAbstractFragment != null) {
                mailsAbstractFragment.onDrawerOpened();
            }
            // The action bar is refreshed as shown, with the second flag telling whether a mail
            // view fragment is attached.
            getActionBarHelper().update(true, hasMailViewFragment());
            foldersFragment.enableMetaFolderTracking();
            // Each drawer opening asks the highlight store to promote the toolbar counter feature.
            mainController.promoteToolbarCounterFeature();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            FoldersFragment foldersFragment = (FoldersFragment) findFragmentByTag(FRAGMENT_TAG_FOLDERS);
            foldersFragment.clearFolderAdapter();
            foldersFragment.disableMetaFolderTracking();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }
    }

    // Toolbar and back/home behaviour for regular folders and for meta thread folders.
    private enum ActionBarConfiguration {
        /**
         * Example: back in folder 5 switches to folder 0 and consumes the press; a second back in
         * folder 0 returns false, and the activity's default back handling runs.
         */
        STANDARD {
            @Override
            boolean onBackPressed(@NonNull SlideStackActivity activity) {
                if (activity.getCurrentFolderId() == 0) {
                    return false;
                } else {
                    goBackToInbox(activity);
                    return true;
                }
            }

            @Override
            void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable icon) {
                setActionBarNavigationIcon(activity, icon);
            }

            @Override
            boolean onHomePressed(@NonNull SlideStackActivity activity) {
                // Declining means the activity toggles the drawer from the home button.
                return false;
            }
        },
        /**
         * Used while a meta thread folder opened from an intent is shown; back and home both
         * return to folder 0 and to STANDARD.
         */
        META_THREADS {
            @Override
            boolean onBackPressed(@NonNull SlideStackActivity activity) {
                goBackToInbox(activity);
                return true;
            }

            @Override
            boolean onHomePressed(@NonNull SlideStackActivity activity) {
                goBackToInbox(activity);
                return true;
            }

            @Override
            void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable icon) {
                // Whatever icon is passed in, the navigation icon is always the up arrow.
                setActionBarNavigationIcon(activity, AppCompatResources.getDrawable(activity, R.drawable.ic_action_up_normal));
            }
        };

        /**
         * Shared by both constants: redraws the action bar through the mail list fragment when one
         * is cached.
         */
        void configureActionBar(@NonNull SlideStackActivity activity) {
            MailsAbstractFragment fragment = activity.getMailsListFragment();
            if (fragment != null) {
                fragment.updateActionBar();
            }
        }

        abstract boolean onBackPressed(@NonNull SlideStackActivity activity);

        abstract boolean onHomePressed(@NonNull SlideStackActivity activity);

        abstract void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable icon);

        protected void setActionBarNavigationIcon(@NonNull Activity activity, @Nullable Drawable icon) {
            final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(icon);
        }

        protected void goBackToInbox(@NonNull SlideStackActivity activity) {
            // Switched to STANDARD before the refresh, so the refresh and the later action bar
            // update see the standard mode.
            activity.actionBarConfiguration = STANDARD;
            activity.setFolderIdAndRefresh(0L);
            configureActionBar(activity);
        }
    }

    private static class IpcActivityCommand extends Command {
        /**
         * The weak reference keeps a queued command from holding a destroyed activity in memory.
         */
        private WeakReference<Activity> activityRef;

        @Override
        protected Object onExecute(CommandExecutors commandExecutors) {
            return executeOnActivity(commandExecutors);
        }

        public IpcActivityCommand(Activity activity) {
            // The command carries no parameters; it only needs the activity.
            super(null);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        @NonNull
        protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
            // Runs on the single executor keyed "IPC".
            return commandExecutors.getSingleCommandExecutor("IPC");
        }

        protected Void executeOnActivity(CommandExecutors commandExecutors) {
            Activity activity = activityRef.get();
            // If the activity has already been collected, the command does nothing and returns
            // null.
            if (activity != null) {
                ActivityHelper.prepareForIpc(activity);
            }
            return null;
        }
    }

    /**
     * Supplies the Thread analytics value: "true" or "false" from the threads setting of the
     * current profile, or "" when no profile can be found.
     */
    static class ThreadFolderEvaluator implements AnalyticsEvaluator {
        private final Context appContext;
        /**
         * Set by every resolveThread call and reflects only the latest one; false before the first
         * call.
         */
        private boolean profileMissing;

        @Override
        public String evaluate(Object prop) {
            return resolveThread((String) prop);
        }

        ThreadFolderEvaluator(Context context) {
            appContext = context.getApplicationContext();
        }

        public String resolveThread(String thread) {
            String enable;
            MailboxProfile profile;
            // A missing data manager, a missing mailbox context or a null profile each mark the
            // profile as missing.
            CommonDataManager commonDataManager = CommonDataManager.from(appContext);
            if (commonDataManager != null) {
                MailboxContext mailboxContext = commonDataManager.getMailboxContext();
                if (mailboxContext != null) {
                    profile = mailboxContext.getProfile();
                    profileMissing = profile == null;
                } else {
                    profile = null;
                    profileMissing = true;
                }
            } else {
                profile = null;
                profileMissing = true;
            }
            // Example: with a profile whose threads setting is on, this returns "true"; with no
            // profile it returns "" and leaves profileMissing true.
            enable = profileMissing ? "" : String.valueOf(ThreadPreferenceActivity.isThreadsEnabled(appContext, profile));
            return enable;
        }

        public boolean isProfileMissing() {
            return profileMissing;
        }
    }

    /**
     * Looks up messages whose sending is outdated and, if there are any, shows one dialog with
     * their count.
     */
    private static class DetectOutdatedSendingMailsEvent extends FragmentAccessEvent<OwnerActivity, EmptyCallHandler> {
        private static final long serialVersionUID = -5522404488829486892L;

        DetectOutdatedSendingMailsEvent(OwnerActivity access) {
            super(access);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The result arrives later on the main thread; this method does not wait for it.
            getDataManagerOrThrow().getOutdatedSendingMessages().observe(ThreadSchedulers.mainThread(), new ArbiterCallback() {
                @Override
                public void onDone(Object messagesObj) {
                    // The result object is cast unchecked to a list of persisted send parameters.
                    showOutdatedDialog((List<SendMessagePersistParamsImpl>) messagesObj);
                }

                public void showOutdatedDialog(List<SendMessagePersistParamsImpl> outdatedSendingMessages) {
                    if (!outdatedSendingMessages.isEmpty()) {
                        final Fragment owner = getOwner();
                        // The tag check keeps a second dialog from stacking on one that is already
                        // shown, and a null owner means nothing is shown.
                        if (owner != null && owner.getFragmentManager().findFragmentByTag("outdated_mails_dialog") == null) {
                            owner.getFragmentManager().beginTransaction()
                                    .add(OutdatedMailSendingDialog.newInstance(outdatedSendingMessages.size()), "outdated_mails_dialog").commitAllowingStateLoss();
                            trackOutdatedView(owner.getContext());
                        }
                    }
                }
            });
            // Marks the event complete right after subscribing, before the message list arrives.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull OwnerActivity access) {
            return new EmptyCallHandler();
        }

        @Analytics
        private void trackOutdatedView(Context context) {
            Map<String, String> params = new LinkedHashMap<>();
            // No event is sent when the context is AnalyticsAware.
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("OutdateSendingConfirmation_View", params);
            }
        }
    }

    /**
     * Handles three cases: with no agreement nothing is done; when isAgreementCurrent is true the
     * synced acceptance is reset and the changed-agreement dialog is shown once; otherwise each
     * account's newsletter and privacy choices are pushed to the server.
     */
    private static class PrivacyAgreementEvent extends FragmentAccessEvent<OwnerActivity, EmptyCallHandler> {
        private static final long serialVersionUID = -52246621814243799L;

        PrivacyAgreementEvent(OwnerActivity access) {
            super(access);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            final LicenseAgreementManager licenseManager = LicenseAgreementManager.from(getAppContextOrThrow());
            CommonDataManager dataManager = getDataManagerOrThrow();
            if (!licenseManager.hasAgreement()) {
            } else if (licenseManager.isAgreementCurrent()) {
                // The acceptance sync flag is reset before the dialog is shown.
                dataManager.resetPrivacyPolicyAcceptanceSync();
                // The tag check keeps a second dialog from being added while one exists.
                if (getOwnerOrThrow().getFragmentManager().findFragmentByTag("privacy_agreement_changed") == null) {
                    PrivacyAgreementChangedDialog dialog = PrivacyAgreementChangedDialog.newInstance();
                    // the screen takes the dialog's result (ResultReceiverDialog)
                    dialog.setRequestCode(RequestCode.PRIVACY_AGREEMENT_CHANGED);
                    getOwnerOrThrow().getFragmentManager().beginTransaction()
                            .add(dialog, "privacy_agreement_changed").commitAllowingStateLoss();
                    // The view event is tracked only when a dialog was actually added.
                    trackLicenseView(getAppContextOrThrow());
                }
            } else {
                syncAgreements(holder, dataManager);
            }
            onEventComplete();
        }

        private void syncAgreements(AccessCallBackHolder holder, final CommonDataManager dataManager) throws AccessibilityException {
            List<MailboxProfile> profiles = dataManager.getAccounts();
            // Each account is handled on its own; an account without newsletter support only logs
            // a warning, but it still goes through the privacy policy check below.
            for (MailboxProfile profile : profiles) {
                final String profileLogin = profile.getLogin();
                if (!dataManager.canSendReceiveNewsletters(profile)) {
                    LOG.w("Profile with login = " + profileLogin + " is invalid or not supported receive newsletters feature");
                } else if (!dataManager.wasSelectedAgreeReceiveNewsletters(profileLogin)) {
                    // Sends the locally stored newsletter choice for an account whose choice has
                    // not yet been marked as selected.
                    final boolean acceptReceiveNewsletters = dataManager.isAcceptReceiveNewsletters(profileLogin);
                    dataManager.setAgreeReceiveNewsletters(holder, profileLogin, acceptReceiveNewsletters, new DataManager.Callback<DataManager.AgreeReceiveNewslettersListener>() {
                        @Override
                        public void handle(DataManager.Call<DataManager.AgreeReceiveNewslettersListener> call) {
                            call.call(new DataManager.AgreeReceiveNewslettersListener() {
                                @Override
                                public void onSuccess() {
                                    // The choice is marked as sent only on success.
                                    dataManager.setSelectedAgreeReceiveNewsletters(profileLogin, true);
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        }
                    });
                }
                // Privacy policy acceptance is sent only for accounts that support it and whose
                // acceptance is not yet marked as synced.
                if (dataManager.canAcceptPrivacyPolicy(profile) && !dataManager.isPrivacyPolicyAcceptanceSynced(profileLogin)) {
                    dataManager.setPrivacyPolicyAccepted(new BaseMailboxContext(profile), true);
                }
            }
        }

        @Analytics
        private void trackLicenseView(Context context) {
            Map<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("LicenseAgreementPrompt_View", params);
            }
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull OwnerActivity access) {
            return new EmptyCallHandler();
        }
    }

    /**
     * Switches to the chosen account through the base class, then moves to folder 0.
     */
    private static class SwitchAccountEvent extends SetAccountEvent<SlideStackActivity> {
        private static final long serialVersionUID = -4559533904620414283L;

        public SwitchAccountEvent(SlideStackActivity access, MailboxProfile mailboxProfile) {
            super(access, mailboxProfile);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            super.access(holder);
            getDataManager().setFolderId(0L);
        }

        @Override
        public void onSignInButtonClick() {
            super.onSignInButtonClick();
            // Signing in from this event also resets the screen to folder 0.
            getDataManager().setFolderId(0L);
        }
    }
}
