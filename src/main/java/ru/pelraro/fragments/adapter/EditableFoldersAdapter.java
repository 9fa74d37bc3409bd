/*
 * Folder rows for the folder settings screen, inflated from folder_settings_item by
 * MailFoldersAdapter. createHolder attaches the two shared listeners once for each new row view.
 * bindFolder then tags the buttons with the bound folder, so a listener reads its folder from the
 * clicked view's tag. The buttons are shown only for folders that are not system folders.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The folders of the folder settings screen. User folders get rename and delete buttons, tagged with
 * their folder; system folders get none.
 */
public class EditableFoldersAdapter extends MailFoldersAdapter<MailBoxFolder, EditableFoldersAdapter.EditableFolderHolder> {

    private final View.OnClickListener mRenameClickListener;
    private final View.OnClickListener mDeleteClickListener;

    public EditableFoldersAdapter(Context context, View.OnClickListener renameClickListener, View.OnClickListener deleteClickListener) {
        super(context, R.layout.folder_settings_item);
        mRenameClickListener = renameClickListener;
        mDeleteClickListener = deleteClickListener;
    }

    public List<MailBoxFolder> getFolders() {
        // Builds a new list on each call, in display order, with one entry for each row.
        List<MailBoxFolder> folders = new ArrayList<>(getCount());
        for (int i = 0; i < getCount(); i++) {
            folders.add(getFolder(i));
        }
        return folders;
    }

    @Override
    protected void bindFolder(MailBoxFolder folder, View view, int i, EditableFolderHolder holder) {
        super.bindFolder(folder, view, i, holder);
        // Visibility is set both ways on every bind, because a recycled row that showed a user
        // folder may now show a system folder.
        int visibility = folder.isSystem() ? View.GONE : View.VISIBLE;
        holder.rename.setVisibility(visibility);
        holder.delete.setVisibility(visibility);
        // Hidden buttons are tagged as well; the listeners passed to the constructor find the
        // folder through getTag.
        holder.rename.setTag(folder);
        holder.delete.setTag(folder);
    }

    @Override
    @DrawableRes
    protected int getIconRes(MailBoxFolder folder) {
        // Every row uses the plain folder icon, whatever the folder's role.
        return R.drawable.ic_folder;
    }

    @Override
    protected EditableFolderHolder createHolder(View view) {
        EditableFolderHolder holder = new EditableFolderHolder();
        holder.rename = view.findViewById(R.id.rename_folder);
        holder.delete = view.findViewById(R.id.delete_folder);
        // Set once for each created holder; later binds only change the tags.
        holder.rename.setOnClickListener(mRenameClickListener);
        holder.delete.setOnClickListener(mDeleteClickListener);
        return holder;
    }

    class EditableFolderHolder extends MailFoldersAdapter<MailBoxFolder, EditableFolderHolder>.FolderHolder {
        View rename;
        View delete;
    }
}
