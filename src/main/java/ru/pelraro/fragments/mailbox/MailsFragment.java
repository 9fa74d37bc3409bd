package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewTreeObserver;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.fragments.view.massops.MailBoxFolderConfigurator;
import ru.pelraro.fragments.view.massops.MassOperationsPresenter;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.ui.MassOperationsToolBar;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.HolderCallback;
import ru.pelraro.fragments.adapter.MailMessagesAdapter;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.adapter.maillist.MailItemHolder;
import ru.pelraro.fragments.tutorial.MailsListTutorialDelegate;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.event.MailItemsEventReceiver;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.CommonFolderController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.TutorialComponentsProvider;

/**
 * The list of the current folder on the main screen.
 */
public class MailsFragment extends BaseMailboxFragment implements MassOperationsToolBar.ToolBarCallback {

    private MailBoxFolder mFolder;
    private MassOperationsToolBar mMassOperationsToolBar;

    private MailsListTutorialDelegate mTutorial;

    @Override
    protected int getLayoutId() {
        return R.layout.mails_fragment;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MailsFragmentHelper.initFragment(this);
        mMassOperationsToolBar = (MassOperationsToolBar) getView().findViewById(R.id.mass_operations_toolbar);
        mMassOperationsToolBar.setToolBarCallback(this);
        // The list's tutorials, joined to the screen's tutorial parts; each new controller's list
        // is joined to it in onControllerChanged.
        mTutorial = new MailsListTutorialDelegate(this);
        mTutorial.attachHost((TutorialComponentsProvider) getActivity());
        mTutorial.restoreState(savedInstanceState);
        initMailsList();
    }

    @Override
    protected void onControllerChanged(BaseMessagesController controller) {
        super.onControllerChanged(controller);
        if (mTutorial != null) {
            mTutorial.registerAdapterObserver(getView(), null);
            mTutorial.setMailsList(controller.getMailsDecor());
        }
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTutorial != null) {
            mTutorial.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mTutorial != null) {
            // The pulse round the top row's avatar goes on until it is stopped: it goes with the list.
            mTutorial.setPulsarActive(false);
            mTutorial.release();
            mTutorial.detachHost();
            mTutorial = null;
        }
        super.onDestroyView();
    }

    @Override
    protected BaseMessagesController<?, ?, ?> createMessagesController() {
        MailBoxFolder folder = getDataManager().getFolder(new AccessCallBackHolder(createDelegate(), null),
                getDataManager().getCurrentFolderId());
        if (folder == null) {
            // Without access the folder is unknown: the inbox (id 0) is shown until the next reload.
            folder = new MailBoxFolder();
            folder.setId(0L);
        }
        mFolder = folder;
        BaseMessagesController<?, ?, ?> controller;
        if (MailBoxFolder.isVirtual(folder.getId())) {
            // A virtual folder lists what the search it stands for finds in the account's folders.
            controller = new VirtualFolderController(this, getDataProvider(), new VirtualFolderRefreshCallback(), this,
                    EmptyViewDecoration.createNoMailsState(), MailboxSearch.createSearchForVirtualFolder(folder.getId()),
                    new EditModeMailsRegularController(this), this);
            if (getActivity() instanceof MessagesAdapter.SelectionListener) {
                // A tapped letter opens as one of a folder's does.
                final MessagesAdapter.SelectionListener host = (MessagesAdapter.SelectionListener) getActivity();
                ((MailMessagesAdapter) controller.getMailsAdapter()).setSelectionListener(new HolderCallback<MailItemHolder<?, MailMessage>>() {
                    @Override
                    public void onItemClick(MailItemHolder<?, MailMessage> holder) {
                        host.onMessageSelected(holder.getItem());
                    }
                });
            }
        } else {
            controller = new CommonFolderController(getActivity(), getDataProvider(), new FolderRefreshCallback(), this, this,
                    createEditModeController(), folder, this, getActivity());
            if (getActivity() instanceof MessagesAdapter.SelectionListener) {
                ((MessagesAdapter) controller.getMailsAdapter()).setSelectionListener((MessagesAdapter.SelectionListener) getActivity());
            }
        }
        // The list's banners close and track through this fragment, as the thread's list does.
        getBannersPresenter().setBannerClickListenerProvider(this);
        getBannersPresenter().setBannerActionHandler(new BannerActionHandler());
        return controller;
    }

    /**
     * A folder's rows are threads or letters as the threads setting says, and so is its edit mode.
     */
    private EditModeController createEditModeController() {
        return isThreadsEnabled() ? new ThreadsEditModeController(this) : new EditModeMailsRegularController(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public MailItemsEventReceiver getReceiver() {
        return getMessagesController().getReceiver();
    }

    @Override
    protected String getFolder() {
        return String.valueOf(getDataManager().getCurrentFolderId());
    }

    @Override
    protected Advertising.Location getLocation() {
        return Advertising.Location.FOLDER;
    }

    public BaseMailMessagesAdapter<?, ?> getMailsAdapter() {
        return getMessagesController().getMailsAdapter();
    }

    public LinearLayoutManager getLayoutManager() {
        return (LinearLayoutManager) getRecyclerView().getLayoutManager();
    }

    public boolean isInActionMode() {
        return isInEditMode();
    }

    public void closeActionMode() {
        if (isInEditMode()) {
            getMailsAdapter().deselectAll();
        }
    }

    /**
     * A like or +1 made from a plate of the list changes what the banners offer.
     */
    public void onSocialActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            refreshAds();
        }
    }

    /**
     * Marks the mail opened beside the list.
     */
    public void selectHeader(HeaderInfo headerInfo) {
        getMailsAdapter().setHeaderInfo(headerInfo);
    }

    @Override
    protected void onEditModeEnabled(EnablingEditModeReason reason, boolean animated) {
        super.onEditModeEnabled(reason, animated);
        updateMassOperationsToolBar();
    }

    @Override
    protected void onEditModeDisabled(DisablingEditModeReason reason, boolean animated) {
        super.onEditModeDisabled(reason, animated);
        updateMassOperationsToolBar();
    }

    /**
     * The mass operations bar shows under the folder's list where the configuration offers it, with
     * the actions for a folder with or without unread mail; in edit mode its edit button cancels.
     */
    private void updateMassOperationsToolBar() {
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        if (mMassOperationsToolBar == null || mFolder == null) {
            return;
        }
        if (!(configuration.isAnyFolderMassOperationsEnabled()
                || configuration.isMassOperationsEnabled() && configuration.getMassOpFolders().contains(mFolder.getId()))) {
            mMassOperationsToolBar.hide();
            return;
        }
        boolean hasUnread = false;
        for (Object item : getMailsAdapter().getItems()) {
            hasUnread |= item instanceof MailItem && ((MailItem<?>) item).isUnread();
        }
        new MassOperationsPresenter(getContext(), null).bind(mMassOperationsToolBar,
                MailBoxFolderConfigurator.of(mFolder).setUnread(isInEditMode()).applyConfiguration(configuration, hasUnread));
        mMassOperationsToolBar.show();
    }

    private String[] getListedIds() {
        List<String> ids = new ArrayList<>();
        for (Object item : getMailsAdapter().getItems()) {
            ids.add(((MailListItem<?>) item).getId().toString());
        }
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public void onEnterEditMode() {
        // The rows turn to selection: a tap checks a row; Back or Cancel leaves.
        onSelectionModeChanged(true);
    }

    @Override
    public void onSelectionCleared() {
        getMailsAdapter().deselectAll();
        getBannersPresenter().setEditMode(false, true);
    }

    @Override
    public void onSelectAll() {
        getMailsAdapter().onSelectAllClicked();
    }

    @Override
    public void onMarkRead() {
        getMessagesController().getEditModeController().mark(MarkOperation.UNREAD_UNSET, getListedIds());
    }

    @Override
    public void onMarkUnread() {
        getMessagesController().getEditModeController().mark(MarkOperation.UNREAD_SET, getListedIds());
    }

    @Override
    public void onDelete() {
        getMessagesController().getEditModeController().delete(getListedIds());
    }

    @Override
    public void onMove() {
        getMessagesController().getEditModeController().move(Collections.emptyList(), getListedIds());
    }

    @Override
    public void onNotificationsMuted(boolean muted) {
        // The folder's push filter is not offered here (the presenter has no filter source).
    }

    @Override
    public void onOverflowOpen() {
    }

    @Override
    public void onMenuOpened() {
    }

    @Override
    public void onToolBarShown() {
    }

    private class FolderRefreshCallback extends RefreshCallback<List<MailListItem<?>>> {

        @Override
        public void onUpdateHeadersComplete(List<MailListItem<?>> result) {
            // The threads setting may change after the list was created (the first sync brings
            // the server's): the folder's edit mode follows it to the rows now loaded.
            if (getMessagesController() instanceof CommonFolderController && isThreadsEnabled()
                    != getMessagesController().getEditModeController() instanceof ThreadsEditModeController) {
                getMessagesController().setEditModeController(createEditModeController());
            }
            getMessagesController().getMailsAdapter().setItems((List) result);
            restoreEditMode();
            super.onUpdateHeadersComplete(result);
            updateMassOperationsToolBar();
            // The tutorials look at the rows, so they are checked once the new rows are laid out.
            getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getRecyclerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mTutorial != null) {
                        mTutorial.checkTutorials();
                    }
                }
            });
        }
    }

    private class VirtualFolderRefreshCallback extends RefreshCallback<MailItemsHolder<MailMessage>> {

        @Override
        @SuppressWarnings("unchecked")
        public void onUpdateHeadersComplete(MailItemsHolder<MailMessage> result) {
            new FolderRefreshCallback().onUpdateHeadersComplete((List) result.getItems());
        }
    }

    /**
     * Asks for a permission on behalf of an activity, with a plain request code.
     */
    public static class PermissionRequester {

        private final FragmentActivity mActivity;

        public PermissionRequester(FragmentActivity activity) {
            mActivity = activity;
        }

        public void request(@NonNull Permission permission, int requestCode) {
            if (!permission.isGranted(mActivity)) {
                permission.notifyRequested(mActivity);
                ActivityCompat.requestPermissions(mActivity, new String[]{permission.getName()}, requestCode);
            }
        }
    }
}
