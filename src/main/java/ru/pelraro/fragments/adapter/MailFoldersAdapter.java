/*
 * ListView adapter for mail folders, generic over the folder entry type and a holder type supplied
 * by subclasses. getView reuses or inflates the row, keeps a holder in the view's plain tag and
 * passes everything to bindFolder, which by default sets icon padding, icon and title. Each row
 * also carries two keyed tags: its position under folder_list and a string naming the folder kind
 * under folder_tag_key. setFolders replaces the folder list as a whole.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailFoldersAdapter", logLevel = Level.V)
public abstract class MailFoldersAdapter<T extends MailBoxFolderEntry,
        H extends MailFoldersAdapter.FolderHolder> extends BaseAdapter {

    private static final Log log = Log.getLog(MailFoldersAdapter.class);

    private final Context context;
    private final LayoutInflater inflater;
    private int layoutRes;

    private List<T> folders;

    public MailFoldersAdapter(Context context, int layoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        folders = new ArrayList<T>();
        this.layoutRes = layoutRes;
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final T folder = getFolder(i);
        if (folder != null) {
            if (view == null) {
                // Inflated with no parent, so the XML root's layout params are not resolved
                // against the list.
                view = inflater.inflate(layoutRes, null);
            }
            // The plain tag is cast to H unchecked, so a row handed back must be one this adapter
            // created.
            H holder = (H) view.getTag();
            if (holder == null) {
                // Both shared fields come from the left_icon and text ids, so every subclass
                // layout must contain them.
                holder = createHolder(view);
                holder.icon = (ImageView) view.findViewById(R.id.left_icon);
                holder.title = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            }
            bindFolder(folder, view, i, holder);
        }
        // Set on every call, so a reused row always carries its current position.
        view.setTag(R.id.folder_list, i);
        return view;
    }

    protected void bindFolder(final T folder, View view, int i, H holder) {
        bindFolderView(folder, view, i, holder);
    }

    protected void bindFolderView(T folder, View view, int i, H holder) {
        holder.folder = folder;
        setFolderTag(folder, view);
        log.v("Folder set. Name:" + holder.folder.getName() + ", isSubfolder: " + holder.folder.isSubFolder());
        // Example: with dialog_padding at 16 px and subfolder_padding at 24 px, a subfolder icon
        // gets left padding 40 and a top-level one 16; the other sides are reset to 0.
        int defaultPadding = view.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        if (holder.folder.isSubFolder()) {
            // The int cast truncates getDimension, while the default padding comes from
            // getDimensionPixelSize, which rounds.
            int newPadding = (int) context.getResources().getDimension(R.dimen.subfolder_padding);
            holder.icon.setPadding(defaultPadding + newPadding, 0, 0, 0);

        } else {
            holder.icon.setPadding(defaultPadding, 0, 0, 0);
        }
        holder.icon.setImageResource(getIconRes(folder));
        holder.title.setText(holder.folder.getName(getContext()));
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public void setFolders(List<T> newFolders) {
        // Kept by reference, not copied.
        folders = newFolders;
        notifyDataSetChanged();
    }

    public T getFolder(int numberInList) {
        return folders.get(numberInList);
    }

    @Override
    public long getItemId(int i) {
        // Positions at or past the end give -1 instead of throwing; negative positions still reach
        // getFolder.
        if (i < folders.size()) {
            return getFolder(i).getId();
        } else {
            return -1;
        }
    }

    protected abstract int getIconRes(T folder);

    protected abstract H createHolder(View view);

    protected void setFolderTag(T folder, View view) {
        // Checks run in this order and the first match wins; a folder matching none is tagged as a
        // usual folder.
        if (MailBoxFolder.isIncoming(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_inbox_folder));
        } else if (MailBoxFolder.isDraft(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_drafts_folder));
        } else if (MailBoxFolder.isSent(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_sent_folder));
        } else if (MailBoxFolder.isSpam(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_spam_folder));
        } else if (MailBoxFolder.isTrash(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_trash_folder));
        } else if (MailBoxFolder.isAllMail(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_all_mail_folder));
        } else if (MailBoxFolder.isVirtualFlagged(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_flagged_folder));
        } else if (MailBoxFolder.isVirtualUnread(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_unread_folder));
        } else if (MailBoxFolder.isVirtualWithAttachments(folder)) {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_with_attachments_folder));
        } else {
            view.setTag(R.id.folder_tag_key, context.getString(R.string.tag_usual_folder));
        }
    }


    protected class FolderHolder {

        /**
         * Set by bindFolderView on each bind; icon and title are filled by getView right after
         * createHolder.
         */
        T folder;
        TextView title;
        ImageView icon;

        protected FolderHolder() {
        }
    }

}
