/*
 * Merges messages, threads and meta threads into one list ordered by descending key, on the single
 * DATABASE executor. Each source list is wrapped in a cursor that exposes its head item's key. The
 * loop repeatedly takes the item with the largest key until the limit is reached or no cursor is
 * left. The output is in descending order only if each input list is already in that order, since
 * a cursor only ever looks at its head. In threaded folders, messages already represented by a
 * thread are dropped first, so nothing appears twice.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

public class MergeMailsCommand extends Command<MergeMailsCommand.MergeParams, List<MailListItem<?>>> {

    public MergeMailsCommand(MergeParams params) {
        super(params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors nonCodeExecutors) {
        return nonCodeExecutors.getSingleCommandExecutor("DATABASE");
    }

    @Nullable
    @Override
    protected List<MailListItem<?>> onExecute(CommandExecutors nonCodeExecutors) {
        return mergeItems(nonCodeExecutors);
    }

    @Nullable
    protected List<MailListItem<?>> mergeItems(CommandExecutors nonCodeExecutors) {
        List<MailListItem<?>> res = new LinkedList<>();
        // In threaded folders the messages are filtered through getNewMessages and a thread cursor
        // joins the merge. Otherwise all messages are merged with the meta threads, and the thread
        // list is ignored.
        List<KeyCursor> cursors = MailBoxFolder.isThreadEnabled(getParams().folderId)
                ? Arrays.<KeyCursor>asList(new MessageCursor(getNewMessages()), new ThreadCursor(getParams().getThreads()), new MetaThreadCursor(getParams().getMetaThreads()))
                : Arrays.<KeyCursor>asList(new MessageCursor(getParams().getMessages()), new MetaThreadCursor(getParams().getMetaThreads()));
        // A limit of 0 means no limit. Otherwise the loop stops once res holds limit items; for
        // example, limit 2 with head keys c, b and a yields c, then b.
        while (res.size() < getParams().getLimit() || getParams().getLimit() == 0) {
            // take the item with the greatest key among all cursors
            String maxKey = "";
            KeyCursor current = null;
            for (KeyCursor cursor : cursors) {
                String key = cursor.peekKey();
                // Because the comparison is strict, the cursor listed first wins a tie. A used-up
                // cursor reports the same key as the starting maximum, so it can never be picked.
                if (key.compareTo(maxKey) > 0) {
                    maxKey = key;
                    current = cursor;
                }
            }
            if (current != null) {
                res.add(current.next());
            } else {
                // No cursor had a key above the starting value, meaning every source is used up.
                break;
            }
        }
        return res;
    }

    /**
     * Keeps only messages whose thread is not in the thread list and that are not the last message
     * of any listed thread, since those are already shown through their thread.
     */
    private List<MailMessage> getNewMessages() {
        List<MailMessage> messages = getParams().getMessages();
        Set<String> threadIds = getThreadIds();
        Set<String> lastMessageIds = getLastMessageIds();
        List<MailMessage> newMessages = new ArrayList<>(messages.size());
        for(MailMessage message : messages) {
            if(!threadIds.contains(message.getMailThreadId()) && !lastMessageIds.contains(message.getId())) {
                newMessages.add(message);
            }
        }
        return newMessages;
    }

    private Set<String> getThreadIds() {
        Set<String> mailThreadIds = new HashSet<>();
        for(MailThreadRepresentation thread : getParams().getThreads()) {
            mailThreadIds.add(thread.getMailThread().getId());
        }
        return mailThreadIds;
    }

    private Set<String> getLastMessageIds() {
        Set<String> lastMessageIds = new HashSet<>();
        for(MailThreadRepresentation thread : getParams().getThreads()) {
            lastMessageIds.add(thread.getLastMessageId());
        }
        return lastMessageIds;
    }

    /**
     * A read-ahead view of one source: peekKey shows the head's key without consuming it, and next
     * returns the head and advances.
     */
    private interface KeyCursor {
        @NonNull
        String peekKey();

        @Nullable
        MailListItem<?> next();
    }

    private static class MessageCursor extends MailCursor<MailMessage> {
        MessageCursor(@NonNull List<MailMessage> list) {
            super(list);
        }

        @Override
        protected String extractKey(@NonNull MailMessage item) {
            // Messages are keyed by their mail message id, while the thread and meta thread
            // cursors use the last message id instead.
            return item.getMailMessageId();
        }

    }

    private static class ThreadCursor extends MailCursor<MailThreadRepresentation> {
        ThreadCursor(@NonNull List<MailThreadRepresentation> list) {
            super(list);
        }

        @Override
        protected String extractKey(@NonNull MailThreadRepresentation item) {
            return item.getLastMessageId();
        }

    }

    private static class MetaThreadCursor extends MailCursor<MetaThread> {
        MetaThreadCursor(@NonNull List<MetaThread> list) {
            super(list);
        }

        @Override
        protected String extractKey(@NonNull MetaThread item) {
            return item.getLastMessageId();
        }

    }

    /**
     * Holds the head item in current. The constructor loads it, so peekKey works before the first
     * call to next.
     */
    private static abstract class MailCursor<T extends MailListItem<?>> implements KeyCursor {

        private Iterator<T> iterator;
        private T current;

        MailCursor(@NonNull List<T> list) {
            this.iterator = list.iterator();
            next();
        }

        @NonNull
        @Override
        public String peekKey() {
            // Once the list is used up, current is null and the cursor reports the same key the
            // merge loop starts its maximum from.
            return current != null ? extractKey(current) : "";
        }

        @Nullable
        @Override
        @SuppressWarnings("unchecked")
        public MailListItem<?> next() {
            // Returns the previous head and loads the next one, or null once the iterator is
            // drained; from then on every call returns null.
            T res = current;
            if (iterator.hasNext()) {
                current = iterator.next();
            } else {
                current = null;
            }
            return res;
        }

        protected abstract String extractKey(@NonNull T item);
    }

    /**
     * Holds the three source lists, the folder id that decides whether threads are merged, and the
     * result limit, where 0 means unlimited.
     */
    public static class MergeParams {
        private final List<MailMessage> messages;
        private final List<MailThreadRepresentation> threads;
        private final List<MetaThread> metaThreads;
        private final long folderId;
        private final long limit;

        public MergeParams(@NonNull List<MailMessage> messages, @NonNull List<MailThreadRepresentation> threads, @NonNull List<MetaThread> metaThreads, long folderId, long limit) {
            this.messages = messages;
            this.threads = threads;
            this.metaThreads = metaThreads;
            this.folderId = folderId;
            this.limit = limit;
        }

        List<MailMessage> getMessages() {
            return messages;
        }

        List<MailThreadRepresentation> getThreads() {
            return threads;
        }

        List<MetaThread> getMetaThreads() {
            return metaThreads;
        }

        long getLimit() {
            return limit;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MergeParams)) return false;
            MergeParams that = (MergeParams) o;
            // Equality covers all five fields and compares the lists through their own equals, so
            // two parameter sets with equal lists compare equal.
            return limit == that.limit &&
                    folderId == that.folderId &&
                    Objects.equals(messages, that.messages) &&
                    Objects.equals(threads, that.threads) &&
                    Objects.equals(metaThreads, that.metaThreads);
        }

        @Override
        public int hashCode() {
            return Objects.hash(messages, threads, metaThreads, limit, folderId);
        }
    }

}
