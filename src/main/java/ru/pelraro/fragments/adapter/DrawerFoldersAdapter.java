/*
 * Folder rows for the drawer, inflated from folder_list_item by MailFoldersAdapter. The base
 * binding gets an unread counter added to it. Icons come from FoldersAdapter.getFolderIcon, so the
 * drawer and the folder chooser show the same icon for each role.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.mailbox.content.MailBoxFolderEntryImpl;

/**
 * The drawer's folder rows: the folder's icon and name, and its unread messages when it has
 * any.
 */
public class DrawerFoldersAdapter extends MailFoldersAdapter<MailBoxFolderEntry, MailFoldersAdapter.FolderHolder> {

    public DrawerFoldersAdapter(Context context) {
        super(context, R.layout.folder_list_item);
    }

    @Override
    protected void bindFolder(MailBoxFolderEntry folder, View view, int i, MailFoldersAdapter.FolderHolder holder) {
        super.bindFolder(folder, view, i, holder);
        // Only MailBoxFolderEntryImpl carries an unread count, and other entries count as 0. A
        // count of 3 shows "3", while 0 clears the text, so a recycled row never keeps an old
        // count.
        int unread = folder instanceof MailBoxFolderEntryImpl ? ((MailBoxFolderEntryImpl) folder).getUnreadMessagesCount() : 0;
        ((TextView) view.findViewById(R.id.folder_counter)).setText(unread > 0 ? String.valueOf(unread) : "");
    }

    @Override
    protected int getIconRes(MailBoxFolderEntry folder) {
        return FoldersAdapter.getFolderIcon(folder);
    }

    @Override
    protected FolderHolder createHolder(View view) {
        return new FolderHolder();
    }
}
