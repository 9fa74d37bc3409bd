/*
 * Holds a fixed snapshot of one folder for a list entry: id, name, sub-folder flag, message and
 * unread counts and the lock state. All of it is set once in the constructor and kept in final
 * fields, so the entry does not follow later changes to the folder row it was built from.
 */
package ru.pelraro.mailbox.content;

/**
 * A detached folder entry for the navigation drawer: the folder's values taken when the list was
 * built.
 */
public class MailBoxFolderEntryImpl extends ContextualMailBoxFolder {

    /**
     * The id is a boxed Long and may be null; getId returns it unchanged.
     */
    private final Long mId;
    private final String mName;
    private final boolean mIsSubFolder;
    private final int mMessagesCount;
    private final boolean mIsAccessRestricted;
    private final int mUnreadMessagesCount;

    public MailBoxFolderEntryImpl(Long id, String name, boolean isSubFolder, int messagesCount,
                                  boolean isAccessRestricted, int unreadMessagesCount) {
        mId = id;
        mName = name;
        mIsSubFolder = isSubFolder;
        mMessagesCount = messagesCount;
        mIsAccessRestricted = isAccessRestricted;
        mUnreadMessagesCount = unreadMessagesCount;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    public boolean isSubFolder() {
        return mIsSubFolder;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public boolean isAccessRestricted() {
        return mIsAccessRestricted;
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }
}
