package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Edits folders as a whole (mark all read, move, remove...).
 */
public interface MailBoxFolderManager {

    @NonNull
    Editor<? extends Editor<?>> edit(@NonNull MailBoxFolder folder);

    @NonNull
    Editor<? extends Editor<?>> edit(@NonNull List<MailBoxFolder> folders);
}
