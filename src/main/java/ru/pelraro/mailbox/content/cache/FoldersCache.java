/*
 * Mirrors folder rows from the DAO cache into two maps, one by row id and one by account name and
 * then folder id. put and remove keep the two maps in step, and reads go through the account map.
 * getAll and getForCurrentAccount take the account as the login of the context's current profile,
 * looked up on each call.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * In-memory copy of the stored folders, keyed by account and folder id; the DAO cache fills it by
 * row id. "Current account" is the profile of the given mailbox context.
 */
public class FoldersCache implements DoubledObjectCache.Mirror<MailBoxFolder, Integer> {

    /**
     * Ascending by getIndex; equal indexes compare as 0, and since Collections.sort is stable they
     * keep the order in which the map produced them.
     */
    private static final Comparator<MailBoxFolder> BY_INDEX = new Comparator<MailBoxFolder>() {
        @Override
        public int compare(MailBoxFolder first, MailBoxFolder second) {
            return first.getIndex() < second.getIndex() ? -1 : (first.getIndex() == second.getIndex() ? 0 : 1);
        }
    };

    private final MailboxContext mContext;
    private final Map<Integer, MailBoxFolder> mByRowId = new HashMap<>();
    private final Map<String, Map<Long, MailBoxFolder>> mByAccount = new HashMap<>();

    public FoldersCache(MailboxContext context) {
        mContext = context;
    }

    @Override
    public synchronized void put(Integer rowId, MailBoxFolder folder) {
        // Removing the old row first drops its entry from the account map, so a row whose folder
        // changed account or id leaves no stale entry behind.
        remove(rowId);
        mByRowId.put(rowId, folder);
        // The account map is created lazily on the first folder for that account name.
        Map<Long, MailBoxFolder> folders = mByAccount.get(folder.getAccountName());
        if (folders == null) {
            folders = new HashMap<>();
            mByAccount.put(folder.getAccountName(), folders);
        }
        // Within one account, folders are keyed by folder id, so a second row with the same
        // account and folder id replaces the first in this map.
        folders.put(folder.getId(), folder);
    }

    @Override
    public synchronized void remove(Integer rowId) {
        MailBoxFolder folder = mByRowId.remove(rowId);
        if (folder != null) {
            Map<Long, MailBoxFolder> folders = mByAccount.get(folder.getAccountName());
            if (folders != null) {
                folders.remove(folder.getId());
            }
        }
    }

    @Override
    public synchronized void clear() {
        mByRowId.clear();
        mByAccount.clear();
    }

    /**
     * Folders of the current account in their server order; empty without a current profile.
     */
    public synchronized List<MailBoxFolder> getAll() {
        List<MailBoxFolder> result = new ArrayList<>();
        // The account is resolved per call, so the result follows whichever profile is current at
        // that moment.
        Map<Long, MailBoxFolder> folders = mByAccount.get(getCurrentAccount());
        if (folders != null) {
            result.addAll(folders.values());
        }
        Collections.sort(result, BY_INDEX);
        return result;
    }

    public synchronized MailBoxFolder getForCurrentAccount(Long folderId) {
        return get(folderId, getCurrentAccount());
    }

    /**
     * Looks up by account and folder id only; the row id plays no part in reads.
     */
    public synchronized MailBoxFolder get(Long folderId, String account) {
        Map<Long, MailBoxFolder> folders = mByAccount.get(account);
        return folders == null ? null : folders.get(folderId);
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, which already hold the
     * lock.
     */
    private String getCurrentAccount() {
        MailboxProfile profile = mContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }
}
