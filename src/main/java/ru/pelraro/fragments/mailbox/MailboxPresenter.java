/*
 * Implements the mailbox screen contract by forwarding each call to either the view listener or
 * the navigation drawer data source provider it was given. Folder and account loading are launched
 * through the event factory. Folder selection, loaded items and context changes go to the
 * listener, and most other actions go to the data source provider. The presenter holds no state
 * beyond its four constructor arguments.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.adapter.ClickableItem;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.event.EventFactory;

public class MailboxPresenter implements MailboxScreenView {

    private final AccessibilityErrorDelegate errorDelegate;
    private final MailboxViewListener listener;
    private final NavDrawerDataSourceProvider dataSourceProvider;
    private final EventFactory eventFactory;

    /**
     * The view listener doubles as the controller listener, so controller events reach the same
     * object as folder selections.
     */
    @Override
    public MailboxController.ControllerListener getControllerListener() {
        return getViewListener();
    }

    /**
     * The data source provider serves as the detachable event host for this presenter.
     */
    @Override
    public DetachableEventHost getPresenterState() {
        return getDataSourceProvider();
    }

    public MailboxPresenter(AccessibilityErrorDelegate errorDelegate,
                            MailboxViewListener listener,
                            NavDrawerDataSourceProvider dataSourceProvider,
                            EventFactory eventFactory) {
        this.errorDelegate = errorDelegate;
        this.listener = listener;
        this.dataSourceProvider = dataSourceProvider;
        this.eventFactory = eventFactory;
        // This is sent last, after every field is assigned, so the presenter carried by the event
        // already has all its collaborators set.
        this.dataSourceProvider.sendCrossPromoEvent(new CrossPromoPresenterEvent(this));
    }

    @Override
    public void refresh() {
        dataSourceProvider.onSettingsClicked();
    }

    @Override
    public void onResume() {
        dataSourceProvider.openFeedback();
    }

    @Override
    public void handleItemClick(ClickableItem item, int itemLbl) {
        dataSourceProvider.openBanner(item, itemLbl);
    }

    @Override
    public void notifyDataChanged() {
        dataSourceProvider.showExitDialog();
    }

    @Override
    public void showStatus(int s, String bannerName) {
        dataSourceProvider.openAllAppsPromo(s, bannerName);
    }

    @Override
    public void openFolder(long id) {
        listener.onFolderSelected(id);
    }

    @Override
    public void onContextChanged(MailboxContext mailboxContext) {
        // The new context itself is ignored; the listener is only told that data changed.
        listener.onDataChanged();
    }

    @Override
    public boolean isSearchMode() {
        return dataSourceProvider.clearTaskAndFinish();
    }

    @Override
    public void reloadFolders() {
        dataSourceProvider.addAccount();
    }

    @Override
    public void loadFoldersAndAccount() {
        // This presenter is passed as the receiver of both events, and the two loads are launched
        // one after the other.
        eventFactory.launchLoadFoldersEvent(this);
        eventFactory.launchLoadAccountEvent(this);
    }

    public MailboxViewListener getViewListener() {
        return listener;
    }

    public NavDrawerDataSourceProvider getDataSourceProvider() {
        return dataSourceProvider;
    }

    @Override
    public void onHeadersLoaded(List<AppwallSection> AppwallSection) {
        listener.onItemsLoaded(AppwallSection);
    }

    @Override
    public AccessibilityErrorDelegate createDelegate() {
        // Returns the same delegate on every call rather than building a new one.
        return errorDelegate;
    }

    @Override
    public void onProfileChanged(MailboxProfile value) {
        dataSourceProvider.showProfile(value);
    }
}
