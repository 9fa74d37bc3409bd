package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.io.Serializable;

/**
 * Texts of the undo snackbar after an edit operation. It travels in dialog arguments, so it is
 * Serializable; the wording depends on what was edited (messages or threads) and on how many.
 */
public interface UndoStringProvider extends Serializable {

    String getSpamMessage(Context context);

    String getUnspamMessage(Context context);

    String getDeletedMessages(Context context);

    String getArchiveMessage(Context context);

    String getMoveToTrashMessage(Context context);

    /**
     * folderName is null when the target folder is not found.
     */
    String getMoveToFolderMessage(Context context, String folderName);
}
