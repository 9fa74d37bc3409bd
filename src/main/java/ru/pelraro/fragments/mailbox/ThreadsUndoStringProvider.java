/*
 * Builds the undo snackbar texts for an operation on mCount threads. Each text picks its plural
 * form by that count and also passes the count as a format argument. The folder move has two
 * wordings: one without a folder name when it is null, and one that also formats the name.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.mail.R;

/**
 * Undo snackbar texts for an operation on a number of whole threads.
 */
public class ThreadsUndoStringProvider implements UndoStringProvider {

    /**
     * Fixed id for the serialized form, which this Serializable provider needs to read back after
     * the class is rebuilt.
     */
    private static final long serialVersionUID = -1402911687785120594L;

    private final int mCount;

    public ThreadsUndoStringProvider(int count) {
        mCount = count;
    }

    @Override
    public String getSpamMessage(Context context) {
        return plural(context, R.plurals.undo_threads_spam);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return plural(context, R.plurals.undo_threads_unspam);
    }

    @Override
    public String getDeletedMessages(Context context) {
        return plural(context, R.plurals.undo_threads_deleted);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return plural(context, R.plurals.undo_threads_archived);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return plural(context, R.plurals.undo_threads_moved_to_trash);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folderName) {
        if (folderName == null) {
            return plural(context, R.plurals.undo_threads_moved);
        }
        // The count is passed twice: once to choose the plural form, then as the first format
        // argument, with the name second. For example, mCount 3 and folder X pick the form for 3
        // and fill in 3 and X.
        return context.getResources().getQuantityString(R.plurals.undo_threads_moved_to_folder, mCount, mCount, folderName);
    }

    private String plural(Context context, int pluralsId) {
        // mCount both selects the quantity form and fills the string's single format argument.
        return context.getResources().getQuantityString(pluralsId, mCount, mCount);
    }
}
