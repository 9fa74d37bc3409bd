package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.mailbox.content.ContextualMailBoxFolder;

/**
 * Accepts the folders whose messages carry no category: spam and trash. A message there is moved
 * back to the inbox before its category changes.
 */
public class FolderFilterImpl implements FolderFilter {

    private final Context mContext;

    public FolderFilterImpl(Context context) {
        mContext = context;
    }

    @Override
    public boolean accept(long folderId) {
        return ContextualMailBoxFolder.isSpam(folderId) || ContextualMailBoxFolder.isTrash(folderId);
    }
}
