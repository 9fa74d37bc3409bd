package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.FoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The folders list of the navigation drawer. The folders are loaded only while the drawer is open.
 */
public class FoldersFragment extends AbstractAccessFragment implements ItemSource.Provider<MailboxView2> {

    private FoldersAdapter mFoldersAdapter;
    private MailboxView2 mMailboxView;
    private boolean mMetaFolderTracking;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host shows the mailbox when it is the mailbox view itself.
        mMailboxView = context instanceof MailboxView2 ? (MailboxView2) context : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folders_fragment, container, false);
        mFoldersAdapter = new FoldersAdapter(getContext(), Collections.<Long>emptyList());
        ((ListView) view.findViewById(R.id.accounts_recycler)).setAdapter(mFoldersAdapter);
        return view;
    }

    @Override
    public MailboxView2 provide() {
        return mMailboxView;
    }

    public FoldersAdapter getFoldersAdapter() {
        return mFoldersAdapter;
    }

    public void reloadFolders() {
        if (mFoldersAdapter == null) {
            return;
        }
        List<MailBoxFolder> folders;
        try {
            folders = CommonDataManager.from(getContext()).getAllFolders(new AccessCallBackHolder(createDelegate(), null));
        } catch (AccessibilityException e) {
            folders = new ArrayList<>();
        }
        mFoldersAdapter.setFolders(folders);
        if (mMailboxView != null) {
            mMailboxView.reloadFolders();
        }
    }

    public void clearFolderAdapter() {
        if (mFoldersAdapter != null) {
            mFoldersAdapter.setFolders(new ArrayList<MailBoxFolder>());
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
     * A new profile brings its own folders. The settings highlight is drawn by the host's toolbar,
     * so the flag changes nothing in this list.
     */
    public void onProfileSelected(boolean settingsHighlighted) {
        if (mMetaFolderTracking) {
            reloadFolders();
        } else {
            clearFolderAdapter();
        }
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
