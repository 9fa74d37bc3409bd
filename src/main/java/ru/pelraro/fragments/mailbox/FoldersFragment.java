package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AccountItem;
import ru.pelraro.fragments.adapter.AccountSelectionListener;
import ru.pelraro.fragments.adapter.AccountsRecyclerAdapter;
import ru.pelraro.appwall.AdWallSection;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.adapter.ClickableItem;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.fragments.adapter.DrawerFoldersAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.mailbox.newmail.filepicker.NavDrawerDataSourceProvider;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.FolderSelectionListener;
import ru.pelraro.utils.Locator;

/**
 * The navigation drawer: the accounts, the folders of the current account with their unread
 * counters, the app wall (an entry for each configured section, and the apps the ads give), and
 * the entries to add an account, open the settings and sign out. Its presenter (the mailbox view
 * the view factory makes) loads them; the folders are loaded only while the drawer is open.
 */
public class FoldersFragment extends AbstractAccessFragment implements ItemSource.Provider<MailboxScreenView>,
        MailboxScreenView.MailboxViewListener, AccountSelectionListener<MailboxProfile> {

    private DrawerFoldersAdapter mFoldersAdapter;
    private AccountsRecyclerAdapter mAccountsAdapter;
    private FolderListAdapter mAppWallAdapter;
    private ViewGroup mAppWallEntries;
    private MailboxScreenView mMailboxView;
    private boolean mMetaFolderTracking;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMailboxView = Locator.from(context).locate(ViewFactory.class)
                .createMailboxView(createDelegate(), this, new NavDrawerDataSourceProvider(this));
        // A switch of the current account (here, from a sign-in, or a sign-out) reaches the drawer
        // and, through it, the screen.
        CommonDataManager.from(context).addContextChangedListener(mMailboxView);
    }

    @Override
    public void onDetach() {
        CommonDataManager.from(getContext()).removeContextChangedListener(mMailboxView);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folders_fragment, container, false);
        mAccountsAdapter = new AccountsRecyclerAdapter(getContext(), this);
        RecyclerView accounts = (RecyclerView) view.findViewById(R.id.accounts_recycler);
        accounts.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        accounts.setAdapter(mAccountsAdapter);
        mFoldersAdapter = new DrawerFoldersAdapter(getContext());
        ListView folders = (ListView) view.findViewById(R.id.folder_list);
        folders.setAdapter(mFoldersAdapter);
        folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                mMailboxView.openFolder(mFoldersAdapter.getFolder(position).getId());
            }
        });
        // The presenter's names for the drawer's entries: reloadFolders adds an account, refresh
        // opens the settings, notifyDataChanged asks to sign out.
        view.findViewById(R.id.drawer_add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMailboxView.reloadFolders();
            }
        });
        view.findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMailboxView.refresh();
            }
        });
        view.findViewById(R.id.drawer_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMailboxView.notifyDataChanged();
            }
        });
        mAppWallEntries = (ViewGroup) view.findViewById(R.id.drawer_app_wall);
        addAppWallEntries();
        mAppWallAdapter = new FolderListAdapter(getContext());
        ListView apps = (ListView) view.findViewById(R.id.app_wall_list);
        apps.setAdapter(mAppWallAdapter);
        apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // A loaded app opens as the presenter's banner click; a section's "more" row opens its wall.
                Object item = mAppWallAdapter.getItem(position);
                if (item instanceof ClickableItem) {
                    mMailboxView.handleItemClick((ClickableItem) item, position);
                } else if (mAppWallAdapter.getItemViewType(position) == 2) {
                    mMailboxView.showStatus(((AppwallSection) item).getSectionId(), ((AppwallSection) item).getTitle());
                }
            }
        });
        return view;
    }

    @Override
    public MailboxScreenView provide() {
        return mMailboxView;
    }

    public MailFoldersAdapter<MailBoxFolderEntry, ?> getFoldersAdapter() {
        return mFoldersAdapter;
    }

    public void reloadFolders() {
        if (mFoldersAdapter != null) {
            mMailboxView.loadFoldersAndAccount();
        }
    }

    public void clearFolderAdapter() {
        if (mFoldersAdapter != null) {
            mFoldersAdapter.setFolders(new ArrayList<MailBoxFolderEntry>());
        }
    }

    /**
     * Meta folder counters are watched only while the drawer shows them.
     */
    public void enableMetaFolderTracking() {
        mMetaFolderTracking = true;
        if (mFoldersAdapter != null) {
            mFoldersAdapter.notifyDataSetChanged();
        }
    }

    public void disableMetaFolderTracking() {
        mMetaFolderTracking = false;
    }

    /**
     * A new profile brings its own folders, a new configuration its app wall sections. The settings
     * highlight is drawn by the host's toolbar, so the flag changes nothing in this list.
     */
    public void onProfileSelected(boolean settingsHighlighted) {
        if (mAppWallEntries != null) {
            addAppWallEntries();
        }
        if (mMetaFolderTracking) {
            reloadFolders();
        } else {
            clearFolderAdapter();
        }
    }

    @Override
    public void onFolderSelected(long id) {
        ((FolderSelectionListener) getActivity()).onFolderSelected(id);
    }

    /**
     * One entry for each configured app wall section, under its title; it opens the section's wall
     * (the presenter's showStatus).
     */
    private void addAppWallEntries() {
        ViewGroup entries = mAppWallEntries;
        entries.removeAllViews();
        for (Configuration.AppWallSection section : ConfigurationRepository.from(getContext()).getConfiguration().getAppWallSections()) {
            final int slot = section.getSlot();
            final String title = new AdWallSection(section, null).getTitle(getContext());
            TextView entry = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.drawer_app_wall_entry, entries, false);
            entry.setText(title);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMailboxView.showStatus(slot, title);
                }
            });
            entries.addView(entry);
        }
    }

    @Override
    public void onItemsLoaded(List<AppwallSection> items) {
        if (mAppWallAdapter != null) {
            mAppWallAdapter.setSections(items);
        }
    }

    @Override
    public void onFolderListUpdated(List<AccountItem> accounts, String currentLogin) {
        if (mAccountsAdapter != null) {
            mAccountsAdapter.updateItems(accounts, currentLogin);
        }
    }

    @Override
    public void onEntriesUpdated(List<MailBoxFolderEntry> entries) {
        if (mFoldersAdapter != null) {
            mFoldersAdapter.setFolders(entries);
        }
    }

    /**
     * The current account changed: the drawer shows its folders and the screen its current folder.
     */
    @Override
    public void onDataChanged() {
        // With the last account gone there is nothing to show; the screen goes to the sign-in.
        if (CommonDataManager.from(getContext()).getMailboxContext().getProfile() == null) {
            return;
        }
        reloadFolders();
        if (getActivity() != null) {
            ((FolderSelectionListener) getActivity()).onFolderSelected(CommonDataManager.from(getContext()).getCurrentFolderId());
        }
    }

    @Override
    public void onAccountClick(MailboxProfile account) {
        ((FolderSelectionListener) getActivity()).onAccountSelected(account);
    }

    @Override
    public void onAccountLongClick(MailboxProfile account) {
        onAccountClick(account);
    }

    /**
     * The folder label sent with the main screen events.
     */
    public static class FolderStatisticEvaluator {

        public String getFolderStatisticName(Long folderId) {
            return MailBoxFolder.getStatisticName(folderId);
        }

        public boolean isStatisticEnabled() {
            return false;
        }
    }
}
