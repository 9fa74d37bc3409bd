/*
 * Compares and hashes folders for the event cache by their own equality plus the fields a folder
 * list shows, so a renamed, moved or recounted folder counts as changed.
 */
package ru.pelraro.mailbox.content.eventcache.descriptor;

import java.util.Objects;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Folders compare by what the folder list shows: name, nesting, access and counters. Their own
 * equals looks at id and account only.
 */
public class FolderDescriptor extends BaseFieldDescriptor<MailBoxFolder> {

    /**
     * Hashes a subset of the fields equals compares, leaving out parent id and index, so folders
     * that equals matches still get equal hashes; null hashes to 0.
     */
    @Override
    public int hashCode(MailBoxFolder target) {
        if (target == null) {
            return 0;
        }
        return Objects.hash(target.hashCode(), target.getName(), target.isSubFolder(),
                target.getMessagesCount(), target.getUnreadMessagesCount(), target.getAccessType());
    }

    /**
     * Two nulls are equal; a null and a folder are not.
     */
    @Override
    public boolean equals(MailBoxFolder first, MailBoxFolder second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return first.equals(second)
                && Objects.equals(first.getName(), second.getName())
                && first.isSubFolder() == second.isSubFolder()
                && first.getParentId() == second.getParentId()
                && first.getIndex() == second.getIndex()
                && first.getAccessType() == second.getAccessType()
                && first.getMessagesCount() == second.getMessagesCount()
                && first.getUnreadMessagesCount() == second.getUnreadMessagesCount();
    }
}
