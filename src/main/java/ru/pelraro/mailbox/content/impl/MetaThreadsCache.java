package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.cache.DoubledObjectCache;

/**
 * In-memory copy of the stored meta threads, filled by row id from the DAO cache; reads without a
 * login return the meta threads of the current account.
 */
public class MetaThreadsCache implements DoubledObjectCache.Mirror<MetaThread, Object> {

    private final MailboxContext mContext;
    private final Map<Object, MetaThread> mByRowId = new HashMap<>();

    public MetaThreadsCache(MailboxContext context) {
        mContext = context;
    }

    @Override
    public synchronized void put(Object rowId, MetaThread metaThread) {
        mByRowId.put(rowId, metaThread);
    }

    @Override
    public synchronized void remove(Object rowId) {
        mByRowId.remove(rowId);
    }

    @Override
    public synchronized void clear() {
        mByRowId.clear();
    }

    /**
     * Meta threads of the current account in their natural order; empty without a current profile.
     */
    public synchronized List<MetaThread> getAll() {
        MailboxProfile profile = mContext.getProfile();
        List<MetaThread> result = new ArrayList<>();
        if (profile != null) {
            for (MetaThread metaThread : mByRowId.values()) {
                if (profile.getLogin().equals(metaThread.getAccount())) {
                    result.add(metaThread);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    public synchronized MetaThread get(long id, String login) {
        for (MetaThread metaThread : mByRowId.values()) {
            if (metaThread.getId() != null && metaThread.getId() == id && login != null
                    && login.equals(metaThread.getAccount())) {
                return metaThread;
            }
        }
        return null;
    }
}
