/*
 * Reading activity built on a single-page pager. The current header lives in a HeaderInfoState
 * held by the superclass, and onCreate takes it from the intent when none is held. Once access
 * resumes, onPrepareContent adds the list fragment and feeds the header to the adapter. Picking
 * another header replaces both the state and the page, and the adapter sends view analytics
 * whenever its primary page fragment changes. Folder login outcomes are passed on to the folder
 * callbacks, and a cancelled login closes the screen.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.BaseMailItemsFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.fragments.mailbox.ThreadMailsFragment;
import ru.pelraro.fragments.view.ScrollableViewPager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.actionbar.ActionBarHelperBase;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The reading screen: the mail of the current header in a pager, with the list the header comes
 * from (made by the subclass) beside it on two-pane screens and hidden otherwise. The header comes
 * from the saved state, else from "extra_mail_header_info".
 */
@LogConfig(logLevel = Level.D, logTag = "ReadActivity")
public abstract class ReadActivity extends ReadAnalyticsActivity implements FolderLoginCallback, MailViewActionsListener,
        MailActivityInterface, MailViewFragmentHost, ActionBarProvider, SnackbarListener {

    private static final Log LOG = Log.getLog(ReadActivity.class);
    /**
     * One tag for the list fragment whatever its kind, so lookups find a list restored after
     * recreation.
     */
    private static final String TAG_ITEMS = "read_items_fragment";

    private ScrollableViewPager mPager;
    private HeaderPagerAdapter mAdapter;
    private ActionBarHelper mActionBarHelper;
    private ActionBarHelper.ActionBarListener mActionBarListener;
    private SnackbarUpdater mSnackbarUpdater;

    /**
     * The list the current header belongs to (folder, thread or search).
     */
    protected abstract BaseMailItemsFragment createFragment(HeaderInfo headerInfo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_activity);
        // The intent's header is used only when no state is held yet, so a restored state wins
        // over the extra.
        if (getCurrentHeaderState() == null) {
            HeaderInfo headerInfo = getIntent().getParcelableExtra("extra_mail_header_info");
            if (headerInfo != null) {
                setCurrentHeaderState(new HeaderInfoState(headerInfo));
            }
        }
        // The list container is laid out in every case but is visible only when the resources
        // report two panes.
        findViewById(R.id.items_container).setVisibility(
                SlideStackActivity.hasTwoPanes(getResources()) ? View.VISIBLE : View.GONE);
        mPager = (ScrollableViewPager) findViewById(R.id.pager);
        mAdapter = new HeaderPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mSnackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), this);
        // Called after the adapter is attached; subclasses may override it to configure the pager.
        setupPager(mPager);
        // The views above are built first, so finishing here leaves a complete but unused layout;
        // onAccessResumed checks the header again.
        if (getCurrentHeaderInfo() == null) {
            LOG.w("No header to read");
            finish();
        }
    }

    protected void setupPager(ScrollableViewPager pager) {
        pager.setOffscreenPageLimit(1);
    }

    @Override
    public void onAccessResumed() {
        super.onAccessResumed();
        if (getCurrentHeaderInfo() != null) {
            onPrepareContent();
        }
    }

    /**
     * Runs when the screen may show its content: the list is in place and the current mail goes
     * into the pager.
     */
    protected void onPrepareContent() {
        // The list goes in first and its transaction runs at once, so the fragment exists before
        // the mail page does.
        ensureThreadFragment();
        mAdapter.setHeader(getCurrentHeaderInfo());
    }

    protected void ensureThreadFragment() {
        getFragment(getCurrentHeaderInfo());
        // commit only schedules the add; running pending transactions now lets later lookups by
        // TAG_ITEMS find the new fragment.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * The list fragment, added for the header on first use.
     */
    protected BaseMailItemsFragment getFragment(HeaderInfo headerInfo) {
        BaseMailItemsFragment fragment = (BaseMailItemsFragment) findFragmentByTag(TAG_ITEMS);
        // createFragment runs only when no list is held under the tag, so once the list exists the
        // header passed to a later call is ignored.
        if (fragment == null) {
            fragment = createFragment(headerInfo);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.items_container, fragment, TAG_ITEMS)
                    .commit();
        }
        return fragment;
    }

    @Nullable
    protected ThreadMailsFragment getThreadFragment() {
        Fragment fragment = findFragmentByTag(TAG_ITEMS);
        // Null while the list is not a thread list, or before it is added.
        return fragment instanceof ThreadMailsFragment ? (ThreadMailsFragment) fragment : null;
    }

    @Override
    protected HeaderInfo getCurrentHeaderInfo() {
        HeaderInfoState state = getCurrentHeaderState();
        return state == null ? null : state.getHeaderInfo();
    }

    /**
     * A header picked in the list.
     */
    public void openHeader(HeaderInfo headerInfo) {
        selectHeader(headerInfo);
    }

    /**
     * Makes the header the current one and shows its mail.
     */
    protected void selectHeader(HeaderInfo headerInfo) {
        // The state is replaced even before onCreate has made the adapter; the page follows once
        // onPrepareContent runs.
        setCurrentHeaderState(new HeaderInfoState(headerInfo));
        if (mAdapter != null) {
            mAdapter.setHeader(headerInfo);
        }
    }

    public void onFolderChanged(MailBoxFolder folder) {
        setTitle(folder.getName());
    }

    @Nullable
    @Override
    protected MailViewFragment getMailFragment() {
        // The page fragment the pager last made primary, or null before any page is shown.
        return mAdapter == null ? null : mAdapter.getPrimaryFragment();
    }

    @Nullable
    @Override
    public MailViewFragment getMailViewFragment() {
        return getMailFragment();
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        // Built lazily on the pager view, once per activity instance.
        if (mActionBarHelper == null) {
            mActionBarHelper = ActionBarHelperBase.create(findViewById(R.id.pager), null,
                    BaseSettingsActivity.getActionBarMode(this));
        }
        return mActionBarHelper;
    }

    @Override
    public ActionBarHelper.ActionBarListener getActionBarListener() {
        // Cached so every call returns the same listener; a visibility change is passed to the
        // helper for both of its flags.
        if (mActionBarListener == null) {
            mActionBarListener = new ActionBarHelper.ActionBarCallbacks() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    getActionBarHelper().update(visible, visible);
                }
            };
        }
        return mActionBarListener;
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        // Always reports the message as handled.
        mSnackbarUpdater.show(message);
        return true;
    }

    /**
     * An action on the mail finished in its dialog: the list offers to undo it.
     */
    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onDialogResult(requestCode, resultCode, data);
        // Only a successful result with a current header reaches the list; getFragment adds the
        // list first if it is missing.
        if (resultCode == RESULT_OK && getCurrentHeaderInfo() != null) {
            getFragment(getCurrentHeaderInfo()).handleUndoExtra(data);
        }
    }

    @Override
    protected boolean isLaunchFromPush() {
        // False when the intent lacks the extra.
        return getIntent().getBooleanExtra("from_push", false);
    }

    protected boolean isSearchFragmentAllowed() {
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // When isSearchFragmentAllowed returns false, the search is blocked without calling super.
        return isSearchFragmentAllowed() && super.onSearchRequested();
    }

    /**
     * The data manager, which knows the active account.
     */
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
    public void onFolderLoginCompleted(MailBoxFolder folder) {
        getFolderCallbacks().onFolderLoginCompleted(folder);
    }

    @Override
    public void onFolderLoginDenied() {
        getFolderCallbacks().onFolderLoginDenied();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        getFolderCallbacks().onFolderLoginCancelled(folder);
        // Nothing of a closed folder can be read here.
        finish();
    }

    @Override
    public void onMessageShown(String mailMessageId) {
        // Rebuilds the options menu so it matches the shown mail or its protected state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onMessageProtected(String mailMessageId) {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPrepareMenu() {
    }

    /**
     * One page: the mail of the current header. Each new header gets a new page fragment.
     */
    private class HeaderPagerAdapter extends FragmentStatePagerAdapter {
        private HeaderInfo mHeader;
        private MailViewFragment mPrimary;

        HeaderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void setHeader(HeaderInfo header) {
            // A null or equal header changes nothing, so repeated calls from onPrepareContent keep
            // the current page; only a different header rebuilds it.
            if (header != null && !header.equals(mHeader)) {
                mHeader = header;
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Always a new fragment for the current header; because of getItemPosition, the pager
            // calls this again after each change.
            return MailViewFragment.newInstance(mHeader, true);
        }

        @Override
        public int getCount() {
            // At most one page, and none before the first header.
            return mHeader == null ? 0 : 1;
        }

        /**
         * With FragmentStatePagerAdapter, returning POSITION_NONE makes notifyDataSetChanged
         * remove the old page fragment and ask getItem for another.
         */
        @Override
        public int getItemPosition(Object object) {
            // Forces a new page for a new header.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem runs on every pager update; comparing references sends analytics once
            // per page fragment.
            if (object != mPrimary) {
                mPrimary = (MailViewFragment) object;
                sendMessageViewAnalytics();
            }
        }

        MailViewFragment getPrimaryFragment() {
            return mPrimary;
        }
    }
}
