/*
 * Classifies mail folders by comparing their numeric ids with fixed constants and turns recognized
 * ids into localized display names. Each entry-based predicate only reads getId and forwards to
 * the long-based one, so the two forms agree. getName tries the recognized ids in turn and falls
 * back to the folder's own getName() when none matches.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ContextualMailBoxFolder implements MailBoxFolderEntry {

    @Override
    public String getName(Context context) {
        // Checks run in order and the first match wins; the ids tested are all distinct, so the
        // order affects only cost. Socials, discounts, mailings and permanent trash have no branch
        // here and use the folder's own name.
        if (isIncoming(this)) {
            return context.getString(R.string.inbox_folder);
        } else if (isSpam(this)) {
            return context.getString(R.string.spam_folder);
        } else if (isSent(this)) {
            return context.getString(R.string.sent_folder);
        } else if (isDraft(this)) {
            return context.getString(R.string.drafts_folder);
        } else if (isTrash(this)) {
            return context.getString(R.string.trash_folder);
        } else if (isAllMail(this)) {
            return context.getString(R.string.all_mail_folder);
        } else if (isVirtualUnread(this)) {
            return context.getString(R.string.mailbox_all_unread);
        } else if (isVirtualFlagged(this)) {
            return context.getString(R.string.mailbox_all_flagged);
        } else if (isVirtualWithAttachments(this)) {
            return context.getString(R.string.mailbox_all_with_attachments);
        } else if (isOutbox(getId())) {
            return context.getString(R.string.outbox_folder);
        }
        return getName();
    }

    public static boolean isOutbox(MailBoxFolderEntry folderEntry) {
        return isOutbox(folderEntry.getId());
    }

    public static boolean isIncoming(MailBoxFolderEntry folderEntry) {
        return isIncoming(folderEntry.getId());
    }

    /**
     * False for the three virtual ids, spam and trash; true for every other id, including outbox
     * and all mail.
     */
    public static boolean supportFilter(MailBoxFolderEntry folderEntry) {
        return !isVirtual(folderEntry.getId()) && !isSpam(folderEntry) && !isTrash(folderEntry);
    }

    public static boolean isVirtual(MailBoxFolderEntry folderEntry) {
        return isVirtual(folderEntry.getId());
    }

    /**
     * Covers exactly the ids -2, -3 and -4; -1, tested by isPermamentTrash, is not counted as
     * virtual.
     */
    public static boolean isVirtual(long id) {
        return isVirtualUnread(id) || isVirtualFlagged(id) || isVirtualWithAttachments(id);
    }

    public static boolean isVirtualUnread(MailBoxFolderEntry folderEntry) {
        return isVirtualUnread(folderEntry.getId());
    }

    public static boolean isVirtualFlagged(MailBoxFolderEntry folderEntry) {
        return isVirtualFlagged(folderEntry.getId());
    }

    public static boolean isVirtualWithAttachments(MailBoxFolderEntry folderEntry) {
        return isVirtualWithAttachments(folderEntry.getId());
    }

    public static boolean isDraft(MailBoxFolderEntry folderEntry) {
        return isDraft(folderEntry.getId());
    }

    public static boolean isSent(MailBoxFolderEntry folderEntry) {
        return isSent(folderEntry.getId());
    }

    public static boolean isSpam(MailBoxFolderEntry folderEntry) {
        return isSpam(folderEntry.getId());
    }

    public static boolean isTrash(MailBoxFolderEntry folderEntry) {
        return isTrash(folderEntry.getId());
    }

    public static boolean isAllMail(MailBoxFolderEntry folderEntry) {
        return isAllMail(folderEntry.getId());
    }

    public static boolean isDiscounts(MailBoxFolderEntry folderEntry) {
        return isDiscounts(folderEntry.getId());
    }

    public static boolean isMailings(MailBoxFolderEntry folderEntry) {
        return isMailings(folderEntry.getId());
    }

    public static boolean isSocials(MailBoxFolderEntry folderEntry) {
        return isSocials(folderEntry.getId());
    }

    /**
     * Builds a new list in the input's order, leaving out all-mail entries; the input list is not
     * modified, and an empty input yields an empty list.
     */
    public static List<MailBoxFolder> foldersWithoutAllMail(List<MailBoxFolder> folders) {
        List<MailBoxFolder> filteredFolders = new ArrayList<MailBoxFolder>();
        for (MailBoxFolder folder : folders) {
            if (!MailBoxFolder.isAllMail(folder)) {
                filteredFolders.add(folder);
            }
        }
        return filteredFolders;
    }

    public static boolean isAllMail(long id) {
        return id == 500009L;
    }

    public static boolean isDiscounts(long id) {
        return id == 500012L;
    }

    public static boolean isDraft(long id) {
        return id == 500001L;
    }

    /**
     * Zero is the incoming id, so any entry whose getId returns 0 is named as the inbox by
     * getName.
     */
    public static boolean isIncoming(long id) {
        return id == 0L;
    }

    public static boolean isMailings(long id) {
        return id == 500013L;
    }

    /**
     * True for the same three ids matched one by one by isSocials, isDiscounts and isMailings.
     */
    public static boolean isMetaFolder(long id) {
        return (id == 500011L)
                || (id == 500012L)
                || (id == 500013L);
    }

    public static boolean isOutbox(long id) {
        return id == 500014L;
    }

    public static boolean isPermamentTrash(long id) {
        return id == -1L;
    }

    public static boolean isSent(long id) {
        return id == 500000L;
    }

    public static boolean isSocials(long id) {
        return id == 500011L;
    }

    public static boolean isSpam(long id) {
        return id == 950L;
    }

    public static boolean isTrash(long id) {
        return id == 500002L;
    }

    public static boolean isVirtualFlagged(long id) {
        return id == -3L;
    }

    public static boolean isVirtualUnread(long id) {
        return id == -2L;
    }

    public static boolean isVirtualWithAttachments(long id) {
        return id == -4L;
    }
}
