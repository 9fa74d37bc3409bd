/*
 * Keeps mail messages in memory and answers lookups three ways: by the integer key the base cache
 * uses, by account and server id, and by account and folder through per-folder sorted lists.
 * putInternal and removeInternal keep mTree, mMessageChangesMap, the base cache and the index
 * holder in step, and updateInternal reuses both by removing and re-adding the message.
 * mMessageChangesMap remembers the folder each message had when it was recorded, so updateMail can
 * move it between folder lists once its folder id changes. getAll cuts a folder's list at the
 * folder's last server message id, and MailMessageIndexHolder keeps the field indexes that
 * searches and getAllInThread read.
 */
package ru.pelraro.mailbox.content.cache;

import static ru.pelraro.mailbox.content.cache.CacheIndexField.*;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.OutboxMessageComparator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.datastructures.NaturalOrderComparator;
import ru.pelraro.utils.datastructures.SortedList;

@LogConfig(logLevel = Level.V, logTag = "MailMessageCacheMap")
public class MailMessageCacheMap extends BaseIndexedCache<MailMessage, Integer> {

    private static final Log LOG = Log.getLog(MailMessageCacheMap.class);

    /**
     * Account name, then folder id, to that folder's messages in sorted order; inner maps and
     * lists are created on first insert and are not removed when they become empty, except by
     * clear.
     */
    private final Map<String, Map<Long, SortedList<MailMessage>>> mTree = new HashMap<String, Map<Long, SortedList<MailMessage>>>();

    /**
     * Keyed by account and server id; each entry holds the message object last put and the folder
     * and thread it had when recorded. Two messages with equal account and server id share one
     * entry, so the later put replaces the earlier one.
     */
    private final Map<MessageKey, MessageChanges> mMessageChangesMap = new HashMap<MessageKey, MessageChanges>();

    /**
     * Supplies the folder record whose last server message id getAll uses to cut a folder's list.
     */
    private final FoldersCache mFoldersCache;

    public MailMessageCacheMap(MailboxContext context, ResourceObservable resourceObservable, FoldersCache foldersCache) {
        super(context, resourceObservable, new MailMessageIndexHolder());
        mFoldersCache = foldersCache;
    }

    /**
     * Returns the folder's list, creating and registering it on first use. Outbox folders get a
     * list ordered by OutboxMessageComparator and other folders the list's default order;
     * findLastIdIndex picks its search comparator by the same outbox test, so its binary search
     * follows the list's order.
     */
    private SortedList<MailMessage> getMessagesInFolderOrAddEmpty(Map<Long, SortedList<MailMessage>> folderMails, long folderId) {
        SortedList<MailMessage> messages = folderMails.get(folderId);
        if (messages == null) {
            if (MailBoxFolder.isOutbox(folderId)){
                messages = new SortedList<MailMessage>(new OutboxMessageComparator());
            }else{
                messages = new SortedList<MailMessage>();
            }
            folderMails.put(folderId, messages);
        }
        return messages;
    }

    @Override
    protected synchronized void putInternal(Integer id, MailMessage mail) {
        Map<Long, SortedList<MailMessage>> folderMails = mTree.get(mail.getAccountName());
        if (folderMails == null) {
            folderMails = new HashMap<Long, SortedList<MailMessage>>();
            mTree.put(mail.getAccountName(), folderMails);
        }
        SortedList<MailMessage> messages = getMessagesInFolderOrAddEmpty(folderMails, mail.getFolderId());
        messages.add(mail);
        mMessageChangesMap.put(new MessageKey(mail.getAccountName(), mail.getId()),
                new MessageChanges(new MessageInitialValue(mail.getAccountName(),
                        mail.getFolderId(), mail.getMailThreadId()), mail));
        super.putInternal(id, mail);
        // The indexes answer the queries (search), so they hold what the cache holds.
        getIndexHolder().put(mail);
    }

    @Override
    public MailMessage get(Integer id) {
        return super.get(id);
    }

    /**
     * Get message from cache taking moving into account
     */
    public MailMessage get(String account, String messageId) {
        // Returns the stored object itself, so its folder is whatever it reports now, and null
        // when nothing was put under this account and server id.
        MessageChanges messageChanges = mMessageChangesMap.get(new MessageKey(account, messageId));
        return messageChanges != null ? messageChanges.getCurrentValue() : null;
    }

    @Override
    protected synchronized void removeInternal(Integer id) {
        // The message is read before super.removeInternal drops it, because its fields are needed
        // to find its index entries, its changes entry and its folder list; an unknown id skips
        // all of this and only reaches the base removal.
        MailMessage message = super.get(id);
        if (message != null) {
            getIndexHolder().remove(message);
            mMessageChangesMap.remove(new MessageKey(message.getAccountName(), message.getId()));
            Map<Long, SortedList<MailMessage>> folderIdToMessagesMapper = mTree.get(message.getAccountName());
            if (folderIdToMessagesMapper != null) {
                // The list is looked up by the folder the message reports now, so that must still
                // be the list it sits in; updateMail keeps this true after a move.
                SortedList<MailMessage> messages = folderIdToMessagesMapper.get(message.getFolderId());
                if (messages != null) {
                    messages.remove(message);
                }
            }
        }
        super.removeInternal(id);
    }


    @Override
    protected void notifyChanged() {
        // The URI is built through the callback from the login of the current profile.
        notifyResourceChanged(new SimpleCacheImpl.UriBuilder() {

            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        // Both local maps are emptied along with the base cache, and listeners are told the
        // content is invalidated rather than changed.
        mTree.clear();
        mMessageChangesMap.clear();
        super.clear();
        notifyResourceInvalidated(new SimpleCacheImpl.UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    public List<MailMessage> getAll(long folderId) {
        return getAll(folderId, -1);
    }

    /**
     * Returns the current account's messages in one folder, limited by loadCount when it is
     * positive and cut after the folder's last server message when that message lies before the
     * end. Without a profile, account map or folder list the result is a new empty list.
     */
    public List<MailMessage> getAll(long folderId, int loadCount) {
        if(getContext().getProfile() == null) {
            return new ArrayList<MailMessage>();
        }
        Map<Long, SortedList<MailMessage>> folderIdToMessagesMapper = mTree.get(getContext().getProfile().getLogin());
        if(folderIdToMessagesMapper == null) {
            return new ArrayList<MailMessage>();
        }
        SortedList<MailMessage> messages = folderIdToMessagesMapper.get(folderId);
        if (messages == null) {
            return new ArrayList<MailMessage>();
        }
        int lastIndex = findLastIdIndex(messages, mFoldersCache.getForCurrentAccount(folderId));
        LOG.v("getAll() lastIndex=" + lastIndex);
        // With 10 messages and lastIndex 4, loadCount -1 becomes 5 and the first five are
        // returned; loadCount 3 stays 3 through min(3, 5), and loadCount 8 drops to 5. When
        // lastIndex is -1 or the last position, loadCount is kept as given.
        if (lastIndex != -1 && lastIndex != messages.size() - 1) {
            LOG.v("getAll() return subList, lastIndex=" + lastIndex + "count= "+messages.size());
            if (loadCount > 0) {
                lastIndex = Math.min(loadCount, lastIndex + 1);
            } else {
                lastIndex += 1;
            }
            loadCount = lastIndex;
        }
        LOG.v("getAll() return all limit=" + loadCount);
        // A prefix is copied before wrapping; otherwise the whole list is wrapped without a copy,
        // so the caller sees later changes to that folder's list.
        if (loadCount > 0 && loadCount < messages.size()) {
            return Collections.unmodifiableList(new ArrayList<MailMessage>(messages.subList(0, loadCount)));
        }

        return Collections.unmodifiableList(messages);

    }

    /**
     * Returns a copy of the index list for the thread, or an empty list when the thread is unknown.
     */
    public synchronized List<MailMessage> getAllInThread(String threadId) {
        List<MailMessage> messages = getIndexHolder().<String>getIndex(CacheIndexField.THREAD).get(threadId);
        return  messages == null ? Collections.<MailMessage>emptyList() : new ArrayList<>(messages);
    }

    /**
     * Returns the position of the folder's last server message id in the list, or where it would
     * be inserted, and -1 when the folder is unknown, has no such id, or the position falls past
     * the end. For example, an id that sorts after every element of a 6-element list gives
     * insertion point 6, which becomes -1.
     */
    private int findLastIdIndex(SortedList<MailMessage> messages, MailBoxFolder folder) {
        if (folder == null) {
            LOG.v("findLastIdIndex() folder == null");
            return -1;
        }
        String lastServerId = folder.getServerLastMessageId();
        if (lastServerId == null) {
            LOG.v("findLastIdIndex() lastMailMessageId == null");
            return -1;
        }
        // A new message with the searched server id set serves as the probe handed to the
        // comparator.
        MailMessage mailMessage = new MailMessage();
        mailMessage.setMetaData("{from FINDLASTIDINDEX}," + "server_id = " + mailMessage.getId() + "; db_id = " + mailMessage.getGeneratedId() + ";");
        LOG.v("findLastIdIndex() lastMessageId = "+lastServerId);
        mailMessage.setId(lastServerId);
        int index = Collections.binarySearch(messages, mailMessage, (Comparator) (MailBoxFolder.isOutbox(folder)?new OutboxMessageComparator():new NaturalOrderComparator()));
        if (index < 0) {
            // A miss yields -(insertion point) - 1; the bitwise complement turns it back into the
            // insertion point.
            index = ~index;
        }
        return index >= messages.size() ? -1 : index;
    }

    @Override
    protected void updateInternal(MailMessage obj) {
        super.updateInternal(obj);
        updateMail(obj.getAccountName(), obj.getId());
        removeInternal(obj.getGeneratedId());
        putInternal(obj.getGeneratedId(), obj);
    }

    @Override
    public String toString() {
        return "MailMessageCacheMap{" +
                "mTree=" + Arrays.toString(mTree.entrySet().toArray()) +
                '}';
    }

    /**
     * Acts only when the recorded folder differs from the folder the stored message reports: it
     * takes the message out of the recorded folder's list, adds it to the current folder's list,
     * and records the new folder and thread so the next check reports no move. If the account has
     * no folder map, nothing changes, not even the recorded values.
     */
    private void updateMail(String account, String id) {
        MessageChanges messageChanges = mMessageChangesMap.get(new MessageKey(account, id));
        if (messageChanges != null && messageChanges.isMessageMoved()) {
            Map<Long, SortedList<MailMessage>> accountMessages = mTree.get(messageChanges.getInitialValue().getAccount());
            if (accountMessages == null) {
                return;
            }
            SortedList<MailMessage> oldFolder = accountMessages.get(messageChanges.getInitialValue().getFolder());
            if (oldFolder != null) {
                oldFolder.remove(messageChanges.getCurrentValue());
            }
            getMessagesInFolderOrAddEmpty(accountMessages, messageChanges.getCurrentValue().getFolderId()).add(messageChanges.getCurrentValue());
            messageChanges.updateInitValue();
        }
    }
    
    /**
     * Field indexes over cached messages, keyed by generated id through evaluate. Equality fields
     * use hash indexes, subject, snippet, from and to use trie indexes, and DATE supports
     * equal-or-greater lookups.
     */
    public static class MailMessageIndexHolder extends BaseIndexHolder<Integer, MailMessage> {

        public MailMessageIndexHolder() {
            getIndexMap().put(ACCOUNT, new HashMapIndex<String>());
            getIndexMap().put(SUBJECT, new PatriciaTrieIndex<String>());
            getIndexMap().put(SNIPPET, new PatriciaTrieIndex<String>());
            getIndexMap().put(FROM, new PatriciaTrieIndex<String>());
            getIndexMap().put(TO, new PatriciaTrieIndex<String>());
            getIndexMap().put(FOLDER, new HashMapIndex<Long>());
            getIndexMap().put(THREAD, new HashMapIndex<String>());
            getIndexMap().put(IS_NEW, new HashMapIndex<Boolean>());
            getIndexMap().put(IS_MARKED, new HashMapIndex<Boolean>());
            getIndexMap().put(HAS_ATTACH, new HashMapIndex<Boolean>());
            getIndexMap().put(BODY, new HashMapIndex<String>());
            getIndexMap().put(DATE, new EqualsAndGreaterIndex<Date>());
            getIndexMap().put(TRANSACTION_CATEGORY, new HashMapIndex<MailItemTransactionCategory>());
        }

        /**
         * Fills each of the thirteen fields with the copy() of the other holder's index for that
         * field; copy uses it.
         */
        private MailMessageIndexHolder(MailMessageIndexHolder other) {
            getIndexMap().put(ACCOUNT, other.getIndex(ACCOUNT).copy());
            getIndexMap().put(SUBJECT, other.getIndex(SUBJECT).copy());
            getIndexMap().put(SNIPPET, other.getIndex(SNIPPET).copy());
            getIndexMap().put(FROM, other.getIndex(FROM).copy());
            getIndexMap().put(TO, other.getIndex(TO).copy());
            getIndexMap().put(FOLDER, other.getIndex(FOLDER).copy());
            getIndexMap().put(THREAD, other.getIndex(THREAD).copy());
            getIndexMap().put(IS_NEW, other.getIndex(IS_NEW).copy());
            getIndexMap().put(IS_MARKED, other.getIndex(IS_MARKED).copy());
            getIndexMap().put(HAS_ATTACH, other.getIndex(HAS_ATTACH).copy());
            getIndexMap().put(BODY, other.getIndex(BODY).copy());
            getIndexMap().put(DATE, other.getIndex(DATE).copy());
            getIndexMap().put(TRANSACTION_CATEGORY, other.getIndex(TRANSACTION_CATEGORY).copy());
        }

        @Override
        public Integer evaluate(MailMessage value) {
            return value.getGeneratedId();
        }

        @Override
        public void put(MailMessage value) {
            // Messages without a server id are not indexed at all, though putInternal still stores
            // them in the tree and the base cache.
            if (value.getId() != null) {
                addToBaseIndex(value);
                addToTextSearchIndex(value);
            }
        }

        @Override
        public void update(Collection<CacheObjectHolder<Integer, MailMessage>> elems) {
            List<Integer> ids = new ArrayList<Integer>();
            List<MailMessage> values = new ArrayList<MailMessage>();
            for (CacheObjectHolder<Integer, MailMessage> elem:elems) {
                ids.add(elem.getId());
                values.add(elem.getItem());
            }
            removeByIdFromBaseIndex(ids);
            //we don't clear text-search index
            for (MailMessage value:values) {
                addToBaseIndex(value);
            }
        }

        private void addToTextSearchIndex(MailMessage value) {
            addIndexedField(SUBJECT, value.getSubject(), value);
            addIndexedField(SNIPPET, value.getSnippet(), value);
            addIndexedField(FROM, value.getFrom(), value);
            addIndexedField(TO, value.getTo(), value);
        }


        /**
         * Conditional fields are skipped when empty or null, so such messages are absent from
         * those indexes; removeFromIndex applies the same tests.
         */
        private void addToBaseIndex(MailMessage value) {
            addIndexedField(ACCOUNT, value.getAccountName(), value);
            addIndexedField(FOLDER, value.getFolderId(), value);
            addIndexedField(IS_NEW, value.isUnread(), value);
            addIndexedField(IS_MARKED, value.isFlagged(), value);
            addIndexedField(HAS_ATTACH, value.hasAttach(), value);
            if (value.getMailboxSearch() != null && !TextUtils.isEmpty(value.getMailboxSearch().getSearchText())) {
                addIndexedField(BODY, value.getMailboxSearch().getSearchText(), value);
            }
            if (!TextUtils.isEmpty(value.getMailThreadId())) {
                addIndexedField(THREAD, value.getMailThreadId(), value);
            }
            Date date = value.getDate();
            if (date != null) {
                // The date is cut to its local day, so messages from one day share one DATE key;
                // getYear already subtracts 1900 and this constructor adds it back.
                date = new Date(date.getYear(), date.getMonth(), date.getDate());
                addIndexedField(DATE, date, value);
            }
            MailItemTransactionCategory category = value.getTransactionCategory();
            if(category != null) {
                addIndexedField(TRANSACTION_CATEGORY, category, value);
            }
        }

        @Override
        public void remove(MailMessage object) {
            removeFromIndex(object);
        }

        /**
         * Removes by the message's current field values, so these must equal the values it had
         * when indexed, or its entries stay behind.
         */
        private void removeFromIndex(MailMessage object) {
            removeFromIndexField(ACCOUNT, object.getAccountName(), object);
            removeFromIndexField(SUBJECT, object.getSubject(), object);
            removeFromIndexField(SNIPPET, object.getSnippet(), object);
            removeFromIndexField(FROM, object.getFrom(), object);
            removeFromIndexField(TO, object.getTo(), object);
            removeFromIndexField(FOLDER, object.getFolderId(), object);
            removeFromIndexField(IS_NEW, object.isUnread(), object);
            removeFromIndexField(IS_MARKED, object.isFlagged(), object);
            removeFromIndexField(HAS_ATTACH, object.hasAttach(), object);
            if (object.getMailboxSearch() != null && !TextUtils.isEmpty(object.getMailboxSearch().getSearchText())) {
                removeFromIndexField(BODY, object.getMailboxSearch().getSearchText(), object);
            }
            if (!TextUtils.isEmpty(object.getMailThreadId())) {
                removeFromIndexField(THREAD, object.getMailThreadId(), object);
            }
            Date date = object.getDate();
            if(date != null) {
                // The date is cut to its day, as addToBaseIndex stored it.
                removeFromIndexField(DATE, new Date(date.getYear(), date.getMonth(), date.getDate()), object);
            }
            if(object.getTransactionCategory() != null) {
                removeFromIndexField(TRANSACTION_CATEGORY, object.getTransactionCategory(), object);
            }
        }

        /**
         * Removes base-field entries by generated id, which needs none of the old field values.
         */
        private void removeByIdFromBaseIndex(Collection<Integer> ids) {
            removeFromIndexFieldById(THREAD, ids);
            removeFromIndexFieldById(ACCOUNT, ids);
            removeFromIndexFieldById(IS_MARKED, ids);
            removeFromIndexFieldById(IS_NEW, ids);
            removeFromIndexFieldById(HAS_ATTACH, ids);
            removeFromIndexFieldById(BODY, ids);
            removeFromIndexFieldById(FOLDER, ids);
            removeFromIndexFieldById(DATE, ids);
            removeFromIndexFieldById(TRANSACTION_CATEGORY, ids);
        }

        private void removeByIdFromTextIndex(Collection<Integer> ids) {
            removeFromIndexFieldById(SUBJECT, ids);
            removeFromIndexFieldById(SNIPPET, ids);
            removeFromIndexFieldById(FROM, ids);
            removeFromIndexFieldById(TO, ids);
        }
        @Override
        public void removeById(Collection<Integer> ids) {
            removeByIdFromBaseIndex(ids);
            removeByIdFromTextIndex(ids);
        }

        @Override
        public IndexHolder<Integer, MailMessage> copy() {
            return new MailMessageIndexHolder(this);
        }
    }

    /**
     * Map key of account and server id. The account must be non-null, since equals and hashCode
     * call it directly; the server id may be null.
     */
    private static class MessageKey {
        private final String mAccount;
        private final String mMessageId;

        private MessageKey(String account, String messageId) {
            mAccount = account;
            mMessageId = messageId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageKey that = (MessageKey) o;

            if (!mAccount.equals(that.mAccount)) return false;
            if (!TextUtils.equals(mMessageId, that.mMessageId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Agrees with equals: a null server id hashes as 0, and the account always
            // contributes.
            int result = mMessageId != null ? mMessageId.hashCode() : 0;
            result = 31 * result + mAccount.hashCode();
            return result;
        }
    }

    /**
     * Folder and thread a message had when recorded or last moved; account is fixed, while folder
     * and thread are overwritten by updateInitValue.
     */
    private static class MessageInitialValue {
        long folder;
        final String account;
        String threadId;

        private MessageInitialValue(String account, long folder, String threadId) {
            this.folder = folder;
            this.account = account;
            this.threadId = threadId;
        }

        public long getFolder() {
            return folder;
        }

        public String getAccount() {
            return account;
        }

        public void setFolder(long folder) {
            this.folder = folder;
        }

        public String getThreadId() {
            return threadId;
        }

        public void setThreadId(String threadId) {
            this.threadId = threadId;
        }
    }

    private static class MessageChanges {
        private final MessageInitialValue initialValue;
        private final MailMessage currentValue;

        private MessageChanges(MessageInitialValue initialValue, MailMessage currentValue) {
            this.initialValue = initialValue;
            this.currentValue = currentValue;
        }

        /**
         * True when the stored message now reports a folder other than the recorded one; a changed
         * thread alone does not count.
         */
        public boolean isMessageMoved() {
            return initialValue.getFolder() != currentValue.getFolderId();
        }

        public MailMessage getCurrentValue() {
            return currentValue;
        }

        public MessageInitialValue getInitialValue() {
            return initialValue;
        }

        /**
         * Takes the message's current folder and thread as the new baseline once updateMail has
         * moved it.
         */
        public void updateInitValue() {
            initialValue.setFolder(currentValue.getFolderId());
            initialValue.setThreadId(currentValue.getMailThreadId());
        }
    }
}
