/*
 * Builds the undo snackbar texts for an action on a counted set of messages, choosing each Android
 * plural form by the count given at construction. Every text except a move into a named folder
 * goes through plural, which passes the count both as the quantity and as the only format
 * argument.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.mail.R;

/**
 * Undo snackbar texts for an operation on a number of single messages.
 */
public class MailsUndoStringProvider implements UndoStringProvider {

    private static final long serialVersionUID = 6080516839120339231L;

    /**
     * Number of messages the action touched; it selects the plural form and is the first format
     * argument of every text.
     */
    private final int mCount;

    public MailsUndoStringProvider(int count) {
        mCount = count;
    }

    @Override
    public String getSpamMessage(Context context) {
        return plural(context, R.plurals.undo_mails_spam);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return plural(context, R.plurals.undo_mails_unspam);
    }

    @Override
    public String getDeletedMessages(Context context) {
        return plural(context, R.plurals.undo_mails_deleted);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return plural(context, R.plurals.undo_mails_archived);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return plural(context, R.plurals.undo_mails_moved_to_trash);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folderName) {
        // Without a known folder the text names no target.
        if (folderName == null) {
            return plural(context, R.plurals.undo_mails_moved);
        }
        // The count is the first format argument and the folder name the second; for example, 3
        // messages moved to a folder pick the "other" English form with both values filled in.
        return context.getResources().getQuantityString(R.plurals.undo_mails_moved_to_folder, mCount, mCount, folderName);
    }

    private String plural(Context context, int pluralsId) {
        // The count is used twice: as the quantity that picks the form, and as the format
        // argument, so a count of 1 gives the singular text showing "1".
        return context.getResources().getQuantityString(pluralsId, mCount, mCount);
    }
}
