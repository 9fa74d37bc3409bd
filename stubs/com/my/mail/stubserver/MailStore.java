/*
 * Stands in for the mail service HTTP API (part of the replacement server in this package):
 * the in-memory state behind it - accounts with their password, folders, messages (threads are
 * the messages sharing a thread id), sessions and refresh tokens. Every answer of the server is
 * computed from this state.
 */
package com.my.mail.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class MailStore {

    // Folder ids the app treats specially (ContextualMailBoxFolder, MoveMessagesCommand)
    public static final long INBOX = 0L;
    public static final long SPAM = 950L;
    public static final long SENT = 500000L;
    public static final long DRAFTS = 500001L;
    public static final long TRASH = 500002L;
    /** Moving to this id deletes for good. */
    public static final long DELETE = -1L;

    public static final long ACCESS_TOKEN_LIFETIME_SECONDS = 3600;

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final AtomicLong mIds = new AtomicLong(1000000L);

    public static class Account {
        public final String login;
        public String password;
        public final long userId;
        public String firstName = "";
        public String lastName = "";
        /** The verified phone and its operator code, or null. */
        public String phone;
        public String phoneOperator;
        public final Map<Long, Folder> folders = new LinkedHashMap<>();
        public final Map<String, Message> messages = new LinkedHashMap<>();
        public final Map<String, Filter> filters = new LinkedHashMap<>();
        /** User options set through user/edit (privacy choices, meta_threads): name to value. */
        public final Map<String, String> options = new LinkedHashMap<>();
        /** The logins the device said it holds (user/synced_accounts). */
        public final List<String> syncedAccounts = new ArrayList<>();
        /** The last confirmation code request (tokens/send): target and phone, or null. */
        public String tokenTarget;
        public String tokenPhone;
        /** Cloud storage: folder path to the file names saved there, and the free bytes. */
        public final Map<String, List<String>> cloud = new LinkedHashMap<>();
        public long cloudFreeBytes = 2L * 1024 * 1024 * 1024;
        long nextFolderId = 1;
        long nextFilterId = 1;

        Account(String login, String password, long userId) {
            this.login = login;
            this.password = password;
            this.userId = userId;
        }
    }

    /** A mail filter: messages whose sender matches one of "from" go to the folder. */
    public static class Filter {
        public final String id;
        public long folderId;
        public boolean markRead;
        public boolean enabled = true;
        public final List<String> from = new ArrayList<>();

        Filter(String id) {
            this.id = id;
        }
    }

    public synchronized Filter addFilter(Account account, long folderId, boolean markRead, List<String> from) {
        Filter filter = new Filter(String.valueOf(account.nextFilterId++));
        filter.folderId = folderId;
        filter.markRead = markRead;
        filter.from.addAll(from);
        account.filters.put(filter.id, filter);
        return filter;
    }

    public static class Folder {
        public final long id;
        public String name;
        public long parentId = -1;
        /** Null for an open folder; else the folder login needs it. */
        public String password;

        Folder(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Message {
        public final String id;
        public String threadId;
        public long folderId;
        public String from;
        public String fromName = "";
        public List<String> to = new ArrayList<>();
        public List<String> cc = new ArrayList<>();
        public List<String> bcc = new ArrayList<>();
        public String subject = "";
        public String text = "";
        public String html = "";
        public long date;
        public boolean unread;
        public boolean flagged;
        public boolean replied;
        public boolean forwarded;
        public String inReplyTo;
        /** Whether the letter forwards the message inReplyTo names rather than answering it. */
        public boolean forward;
        /** The short replies the service suggests for this message (messages/smart_replies). */
        public final List<String> smartReplies = new ArrayList<>();
        /** The bill the message carries (a receipt or a cart: skin, show, amount, payment_url, ...), or null. */
        public Map<String, Object> bill;
        /** Files attached to the message, by their id. */
        public final Map<String, Attachment> attachments = new LinkedHashMap<>();

        Message(String id) {
            this.id = id;
        }
    }

    public static class Attachment {
        public final String id;
        public final String name;
        public final String contentType;
        public final byte[] data;

        Attachment(String id, String name, String contentType, byte[] data) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Attaches a file to a delivered message. */
    public synchronized Attachment attach(Message message, String name, String contentType, byte[] data) {
        Attachment attachment = new Attachment(newId(), name, contentType, data);
        message.attachments.put(attachment.id, attachment);
        return attachment;
    }

    public static class Session {
        public final String id;
        public final String login;
        public long expiresAt;
        public final Set<Long> openFolders = new HashSet<>();

        Session(String id, String login, long expiresAt) {
            this.id = id;
            this.login = login;
            this.expiresAt = expiresAt;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    public String newId() {
        return String.valueOf(mIds.incrementAndGet());
    }

    // ---- accounts and sessions ----

    public synchronized Account addAccount(String login, String password) {
        Account account = new Account(login.toLowerCase(Locale.ROOT), password, mIds.incrementAndGet());
        addFolder(account, INBOX, "Inbox");
        addFolder(account, SPAM, "Spam");
        addFolder(account, SENT, "Sent");
        addFolder(account, DRAFTS, "Drafts");
        addFolder(account, TRASH, "Trash");
        mAccounts.put(account.login, account);
        return account;
    }

    /** Removes the account with its sessions; true when it was there. */
    public synchronized boolean removeAccount(String login) {
        Account account = getAccount(login);
        if (account == null) {
            return false;
        }
        mAccounts.remove(account.login);
        mSessions.values().removeIf(session -> session.login.equalsIgnoreCase(account.login));
        return true;
    }

    public synchronized Account getAccount(String login) {
        return login == null ? null : mAccounts.get(login.toLowerCase(Locale.ROOT));
    }

    public synchronized Collection<Account> getAccounts() {
        return new ArrayList<>(mAccounts.values());
    }

    /** The account when the password matches, else null (unknown login and wrong password alike). */
    public synchronized Account checkPassword(String login, String password) {
        Account account = getAccount(login);
        if (account == null || password == null || !password.equals(account.password)) {
            return null;
        }
        return account;
    }

    public synchronized Session openSession(Account account) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), account.login,
                System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_SECONDS * 1000);
        mSessions.put(session.id, session);
        return session;
    }

    public synchronized String newRefreshToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mRefreshTokens.put(token, account.login);
        return token;
    }

    /** The login the refresh token was issued for, or null. */
    public synchronized String refreshTokenOwner(String token) {
        return token == null ? null : mRefreshTokens.get(token);
    }

    /** The live session, or null when unknown or expired. */
    public synchronized Session findSession(String id) {
        Session session = id == null ? null : mSessions.get(id);
        return session == null || session.isExpired() ? null : session;
    }

    public synchronized boolean isExpiredSession(String id) {
        Session session = id == null ? null : mSessions.get(id);
        return session != null && session.isExpired();
    }

    public synchronized void closeSession(String id) {
        mSessions.remove(id);
    }

    /** Ends every session of the login but the one kept; returns how many were ended. */
    public synchronized int closeOtherSessions(String login, String keptId) {
        int closed = 0;
        for (java.util.Iterator<Session> it = mSessions.values().iterator(); it.hasNext(); ) {
            Session session = it.next();
            if (session.login.equalsIgnoreCase(login) && !session.id.equals(keptId)) {
                it.remove();
                closed++;
            }
        }
        return closed;
    }

    /** Makes every session of the login expired, as after the token lifetime. */
    public synchronized void expireSessions(String login) {
        for (Session session : mSessions.values()) {
            if (session.login.equalsIgnoreCase(login)) {
                session.expiresAt = 0;
            }
        }
    }

    // ---- folders ----

    public synchronized Folder addFolder(Account account, long id, String name) {
        Folder folder = new Folder(id, name);
        account.folders.put(id, folder);
        return folder;
    }

    public synchronized Folder createFolder(Account account, String name, long parentId, String password) {
        long id;
        do {
            id = account.nextFolderId++;
        } while (account.folders.containsKey(id));
        Folder folder = addFolder(account, id, name);
        folder.parentId = parentId;
        folder.password = password == null || password.isEmpty() ? null : password;
        return folder;
    }

    /** A folder with a password is readable only in a session that logged in to it. */
    public synchronized boolean canRead(Session session, Folder folder) {
        return folder.password == null || session.openFolders.contains(folder.id);
    }

    public synchronized List<Message> messagesIn(Account account, long folderId) {
        List<Message> result = new ArrayList<>();
        for (Message message : account.messages.values()) {
            if (message.folderId == folderId) {
                result.add(message);
            }
        }
        result.sort((a, b) -> Long.compare(b.date, a.date));
        return result;
    }

    public synchronized int unreadIn(Account account, long folderId) {
        int unread = 0;
        for (Message message : account.messages.values()) {
            if (message.folderId == folderId && message.unread) {
                unread++;
            }
        }
        return unread;
    }

    // ---- messages ----

    /** Puts a message straight into a folder (used by tests and by sending). */
    public synchronized Message deliver(Account account, long folderId, String from, String fromName,
                                        List<String> to, String subject, String text, String html) {
        Message message = new Message(newId());
        message.folderId = folderId;
        message.from = from;
        message.fromName = fromName == null ? "" : fromName;
        message.to = new ArrayList<>(to);
        message.subject = subject == null ? "" : subject;
        message.text = text == null ? "" : text;
        message.html = html == null ? "" : html;
        message.date = System.currentTimeMillis() / 1000;
        message.unread = folderId != SENT && folderId != DRAFTS;
        message.threadId = findThread(account, message.subject, null);
        if (folderId == INBOX) {
            applyFilters(account, message);
        }
        account.messages.put(message.id, message);
        return message;
    }

    /** The first enabled filter naming the sender takes an incoming message to its folder. */
    private static void applyFilters(Account account, Message message) {
        for (Filter filter : account.filters.values()) {
            if (filter.enabled && account.folders.containsKey(filter.folderId)) {
                for (String from : filter.from) {
                    if (from.equalsIgnoreCase(message.from)) {
                        message.folderId = filter.folderId;
                        message.unread = !filter.markRead;
                        return;
                    }
                }
            }
        }
    }

    /**
     * The thread of the message replied to when it is in this account, else of a message whose
     * subject without Re:/Fwd: prefixes is the same, else a new thread.
     */
    public synchronized String findThread(Account account, String subject, String inReplyTo) {
        if (inReplyTo != null && account.messages.containsKey(inReplyTo)) {
            return account.messages.get(inReplyTo).threadId;
        }
        String base = baseSubject(subject);
        if (!base.isEmpty()) {
            for (Message message : account.messages.values()) {
                if (baseSubject(message.subject).equalsIgnoreCase(base)) {
                    return message.threadId;
                }
            }
        }
        return newId();
    }

    static String baseSubject(String subject) {
        String s = subject == null ? "" : subject.trim();
        String lower;
        do {
            lower = s.toLowerCase(Locale.ROOT);
            if (lower.startsWith("re:") || lower.startsWith("fw:")) {
                s = s.substring(3).trim();
            } else if (lower.startsWith("fwd:")) {
                s = s.substring(4).trim();
            } else {
                break;
            }
        } while (true);
        return s;
    }

    /** Moves to a folder; to DELETE removes for good. Returns how many messages changed. */
    public synchronized int move(Account account, Collection<Message> messages, long folderId) {
        int changed = 0;
        for (Message message : messages) {
            if (folderId == DELETE) {
                account.messages.remove(message.id);
                changed++;
            } else if (message.folderId != folderId) {
                message.folderId = folderId;
                changed++;
            }
        }
        return changed;
    }

    /** Removes: from Trash (or Spam) for good, from any other folder into Trash. */
    public synchronized int remove(Account account, Collection<Message> messages) {
        int changed = 0;
        for (Message message : new ArrayList<>(messages)) {
            if (message.folderId == TRASH || message.folderId == SPAM) {
                account.messages.remove(message.id);
            } else {
                message.folderId = TRASH;
            }
            changed++;
        }
        return changed;
    }

    public synchronized List<Message> threadMessages(Account account, String threadId, Long folderId) {
        List<Message> result = new ArrayList<>();
        for (Message message : account.messages.values()) {
            if (message.threadId.equals(threadId) && (folderId == null || message.folderId == folderId)) {
                result.add(message);
            }
        }
        result.sort((a, b) -> Long.compare(b.date, a.date));
        return result;
    }

    /** Local accounts among the addresses. */
    public synchronized List<Account> localRecipients(Collection<String> addresses) {
        List<Account> result = new ArrayList<>();
        for (String address : addresses) {
            Account account = getAccount(address);
            if (account != null && !result.contains(account)) {
                result.add(account);
            }
        }
        return result;
    }
}
