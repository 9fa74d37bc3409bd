/*
 * Contract for the mailbox screen presenter. It merges the item loading, controller, error
 * delegate, context change and UI callback roles into one type. It also names the listener that
 * the presenter reports folder selections, loaded items, folder lists, folder entries and data
 * changes to.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.AccountItem;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.adapter.ClickableItem;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.ui.UiCallbacks;

public interface MailboxScreenView extends
        ItemsListener,
        MailboxController<MailboxScreenView.MailboxViewListener, NavDrawerDataSourceProvider>,
        AccessibilityErrorDelegateFactory,
        DataManager.ContextChangedListener,
        UiCallbacks {

    public void refresh();

    public void onResume();

    public void handleItemClick(ClickableItem item, int itemLbl);

    void notifyDataChanged();

    void showStatus(int s, String bannerName);

    void openFolder(long id);

    boolean isSearchMode();

    void reloadFolders();

    /**
     * Launches loading of folders and account.
     */
    void loadFoldersAndAccount();

    /**
     * Controller listener extended with screen-level notifications; MailboxController is
     * parameterised with this type and with the drawer data source provider.
     */
    interface MailboxViewListener extends MailboxController.ControllerListener {

        void onFolderSelected(long id);

        void onItemsLoaded(List<AppwallSection> items);

        void onFolderListUpdated(List<AccountItem> element, String string);

        /**
         * Accept received list of folders
         */
        void onEntriesUpdated(List<MailBoxFolderEntry> MailBoxFolderEntry);

        void onDataChanged();
    }
}
