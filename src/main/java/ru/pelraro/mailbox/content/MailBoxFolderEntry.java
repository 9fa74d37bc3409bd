package ru.pelraro.mailbox.content;

import android.content.Context;

/**
 * A folder as lists and dialogs show it: its id, its stored name and its display name.
 */
public interface MailBoxFolderEntry {
    Long getId();

    String getName();

    String getName(Context context);

    /**
     * Whether the folder lies inside another folder.
     */
    boolean isSubFolder();
}
