/*
 * Hosts the mail search screen around a single SearchMailsFragment, which receives the launching
 * intent's extras as its arguments. The activity keeps a reference to that fragment, set when it
 * is created or when the framework reattaches it. Undo extras, request results, date range picks,
 * snackbars and back presses are forwarded through that reference. It also supplies a lazily built
 * toolbar helper and listener and implements the search callbacks as no-ops.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;

import com.my.mail.R;

import java.util.Date;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.actionbar.ActionBarHelperBase;
import ru.pelraro.uikit.actionbar.ActionBarHelper;
import ru.pelraro.uikit.dialog.DialogHelper;

public class SearchActivity extends BaseMailActivity implements SnackbarListener, ToolbarOwner, DateRangeListener, EmailInAddressBookDialog, SearchCallbacks, DialogHelper.DialogCallbacks {

    private SearchMailsFragment searchMailsFragment;
    ActionBarHelper.ActionBarListener toolbarHelper;
    private ActionBarHelper toolbarHolder;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Undo extras from a relaunch go to the fragment; the parent sees every new intent first.
        if (intent.hasExtra("extra_undo")) {
            if (searchMailsFragment != null) {
                searchMailsFragment.handleUndoExtra(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_mails);
        // On recreation the framework restores the fragment itself and onAttachFragment picks up
        // the reference, so a second fragment is not added.
        if (savedInstanceState == null) {
            searchMailsFragment = new SearchMailsFragment();
            Bundle arguments = createFragmentArguments();
            searchMailsFragment.setArguments(arguments);
            addFragment(R.id.fragment_container, searchMailsFragment);
        }
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // The data of every request result goes to the fragment's undo handling after the parent
        // has processed it.
        forwardIntentToFragment(data);
    }

    private void forwardIntentToFragment(Intent data) {
        if (searchMailsFragment != null) {
            searchMailsFragment.handleUndoExtra(data);
        }
    }

    private Bundle createFragmentArguments() {
        Bundle arguments = new Bundle();
        // All intent extras become fragment arguments; with no intent or no extras the fragment
        // gets an empty bundle.
        if (getIntent() != null && getIntent().getExtras() != null) {
            arguments.putAll(getIntent().getExtras());
        }
        return arguments;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SearchMailsFragment) {
            searchMailsFragment = (SearchMailsFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back, and the activity handles it only
        // when the fragment declines; this relies on the fragment reference being set.
        if (!searchMailsFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder mailbox) {
        finish();
    }

    @Override
    public void onGetMessageEvent(MailViewFragment.GetMessageEvent event) {
        processEvent(event, null);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void onDateRangeSelected(Date dateStart, Date dateEnd) {
        if (searchMailsFragment != null) {
            searchMailsFragment.setDateRange(dateStart, dateEnd);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        if (searchMailsFragment != null) {
            searchMailsFragment.showSnackbar(message);
            return true;
        }
        return false;
    }

    @Override
    public int getToolbarMinHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    @Override
    public boolean useArrowAsNavIcon() {
        // Read from the extra key exactly as spelled here; an absent extra means false.
        return getIntent().getBooleanExtra("exta_use_arrow_as_nav_icon", false);
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        // Built on first use from views in the inflated layout, so it must not be requested before
        // setContentView.
        if(toolbarHolder == null) {
            toolbarHolder = ActionBarHelperBase.create(findViewById(R.id.fragment_container), findViewById(R.id.toolbar_layout),
                    BaseSettingsActivity.getActionBarMode(this));
        }
        return toolbarHolder;
    }

    @Override
    public ActionBarHelper.ActionBarListener getActionBarListener() {
        if(toolbarHelper == null) {
            toolbarHelper = new ToolbarVisibilityListener();
        }
        return toolbarHelper;
    }

    @Override
    public void onToolbarVisibilityChanged(boolean visible) {
        // Only a visible toolbar triggers an update; a hidden state is ignored here.
        if(visible) {
            getActionBarHelper().update(true, false);
        }
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public boolean isSearchInProgress() {
        // Always false, and the other search callbacks here are empty.
        return false;
    }

    @Override
    public void onSearchFinished() {
    }

    @Override
    public void onQueryChanged(String query) {
    }

    public class ToolbarVisibilityListener extends ActionBarHelper.ActionBarCallbacks {

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Relies on toolbarHolder having been built by getActionBarHelper before a visibility
            // change arrives, and passes the same visibility for both arguments.
            toolbarHolder.update(visible, visible);
        }
    }
}
