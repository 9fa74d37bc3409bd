/*
 * Offers the folders a mail can be moved to. setFolders drops the folders whose ids were excluded
 * at construction and passes the rest to MailFoldersAdapter. getFolderIcon maps a folder's role to
 * an icon and is also used by DrawerFoldersAdapter.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;

/**
 * The folders a mail can be moved to: every folder but the ones given (the folders the mails are
 * in now).
 */
public class FoldersAdapter extends MailFoldersAdapter<MailBoxFolder, MailFoldersAdapter.FolderHolder> {

    private final List<Long> mExcludedFolderIds;

    public FoldersAdapter(Context context, List<Long> excludedFolderIds) {
        super(context, R.layout.folder_list_item);
        // Copied, so later changes to the caller's list do not change the filter.
        mExcludedFolderIds = new ArrayList<>(excludedFolderIds);
    }

    @Override
    public void setFolders(List<MailBoxFolder> newFolders) {
        List<MailBoxFolder> shown = new ArrayList<>(newFolders.size());
        for (MailBoxFolder folder : newFolders) {
            // List.contains compares with equals, so ids match by value. For example, with
            // excluded ids [5] and folders 1, 5 and 7, only 1 and 7 are shown, in their given
            // order.
            if (!mExcludedFolderIds.contains(folder.getId())) {
                shown.add(folder);
            }
        }
        super.setFolders(shown);
    }

    @Override
    @DrawableRes
    protected int getIconRes(MailBoxFolder folder) {
        return getFolderIcon(folder);
    }

    /**
     * The icon of a system folder's role; other folders share one.
     */
    @DrawableRes
    public static int getFolderIcon(MailBoxFolderEntry folder) {
        // Roles are checked in this order and the first match decides the icon. A folder that
        // matches none of them gets the plain folder icon.
        if (MailBoxFolder.isIncoming(folder)) {
            return R.drawable.ic_folder_inbox;
        } else if (MailBoxFolder.isSent(folder)) {
            return R.drawable.ic_folder_sent;
        } else if (MailBoxFolder.isDraft(folder)) {
            return R.drawable.ic_folder_drafts;
        } else if (MailBoxFolder.isSpam(folder)) {
            return R.drawable.ic_folder_spam;
        } else if (MailBoxFolder.isTrash(folder)) {
            return R.drawable.ic_folder_trash;
        }
        return R.drawable.ic_folder;
    }

    @Override
    protected FolderHolder createHolder(View view) {
        return new FolderHolder();
    }
}
