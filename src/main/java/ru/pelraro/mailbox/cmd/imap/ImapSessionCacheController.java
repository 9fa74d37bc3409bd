/*
 * Caches one connected IMAP session per login in a controller kept in the arbiter, so commands
 * reuse one connection per account. getSession reconnects when the cached store is no longer
 * connected, taking servers from the configuration by the login's domain and the password from the
 * account manager. Each session also maps app folder ids to IMAP full names: getFolderId records
 * names as folders are seen, and getFolder lists all folders when asked for an id not yet
 * recorded. Cache methods synchronize on the controller, folder methods on the session.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;

import com.sun.mail.imap.IMAPFolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.content.ImapFolderName;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Keeps one connected IMAP store per account, with the mapping of the account's IMAP folders to
 * the app's folder ids, so consecutive commands reuse the connection. Kept in the arbiter.
 */
public class ImapSessionCacheController {

    private static final Log LOG = Log.getLog(ImapSessionCacheController.class);

    /**
     * System folder ids; every one lies below USER_FOLDER_BASE_ID, which is what isSystem tests.
     */
    static final long INBOX_ID = 0L;
    static final long SPAM_ID = 950L;
    static final long SENT_ID = 500000L;
    static final long DRAFTS_ID = 500001L;
    static final long TRASH_ID = 500002L;
    // user folders get ids above every system id
    private static final long USER_FOLDER_BASE_ID = 1000000L;

    /**
     * Keyed by the profile login, the same string getSession and remove take.
     */
    private final Map<String, ImapSession> mSessions = new HashMap<>();

    static ImapSessionCacheController from(Context context) {
        return ArbiterProvider.getArbiter(context).putIfAbsent(ImapSessionCacheController.class, new ImapSessionCacheController());
    }

    /**
     * @return the connected session of the account; connects when there is none or it dropped
     */
    public synchronized ImapSession getSession(Context context, MailboxContext mailboxContext) throws MessagingException {
        String login = mailboxContext.getProfile().getLogin();
        ImapSession session = mSessions.get(login);
        // A dropped connection is not reconnected in place: a new session is made and replaces the
        // old entry, starting with an empty folder map.
        if (session == null || !session.getStore().isConnected()) {
            // Connecting runs while holding the controller lock, so a slow sign-in makes
            // getSession, remove and clear wait for every account.
            session = ImapSession.connect(context, new Account(login, Authenticator.ACCOUNT_TYPE));
            mSessions.put(login, session);
        }
        return session;
    }

    public synchronized void remove(String login) {
        // The entry is removed before closing, so the login leaves the cache even if closing
        // fails; close logs that failure instead of throwing.
        ImapSession session = mSessions.remove(login);
        if (session != null) {
            session.close();
        }
    }

    /**
     * Each session is closed before the map is emptied; close failures are only logged, so one bad
     * store does not stop the rest.
     */
    public synchronized void clear() {
        for (ImapSession session : mSessions.values()) {
            session.close();
        }
        mSessions.clear();
    }

    /**
     * One account's connection: the store, the mail session (for SMTP too), the provider and the
     * folder ids.
     */
    public static class ImapSession {
        private final Session mSession;
        private final Store mStore;
        private final ImapProvider mProvider;
        private final String mLogin;
        private final String mPassword;
        private final Map<Long, String> mFolderNames = new HashMap<>();

        ImapSession(Session session, Store store, ImapProvider provider, String login, String password) {
            mSession = session;
            mStore = store;
            mProvider = provider;
            mLogin = login;
            mPassword = password;
        }

        /**
         * Uses the stored-account resolver: servers from the configuration by the account's
         * domain, the full login, and the password kept with the account. NoSuchProviderException
         * is thrown when no provider with an IMAP server matches.
         */
        static ImapSession connect(Context context, Account account) throws MessagingException {
            DefaultImapCommand resolver = new DefaultImapCommand(context);
            ImapProvider provider = resolver.resolveProvider(account);
            if (provider == null || provider.getImapServer() == null) {
                throw new NoSuchProviderException("no IMAP provider for " + account.name);
            }
            String login = resolver.getLogin(account, true);
            return open(provider, login, Authenticator.getAccountManagerWrapper(context).getPassword(account));
        }

        /**
         * Signs in to the provider's IMAP server; AuthenticationFailedException tells bad
         * credentials.
         */
        static ImapSession open(ImapProvider provider, String login, String password) throws MessagingException {
            ImapServerInfo imap = provider.getImapServer();
            Session session = Session.getInstance(createProperties(provider));
            // The ssl flag picks "imaps" or "imap"; addServer uses the same flag for its property
            // prefix, so host, port and starttls land under the protocol actually connected.
            Store store = session.getStore(imap.isUsingSsl() ? "imaps" : "imap");
            store.connect(imap.getHost(), imap.getPort(), login, password);
            return new ImapSession(session, store, provider, login, password);
        }

        /**
         * One Properties set serves both protocols, so the same mail session can be used for IMAP
         * and SMTP; a provider without an SMTP server simply gets no SMTP keys.
         */
        static Properties createProperties(ImapProvider provider) {
            Properties properties = new Properties();
            addServer(properties, provider.getImapServer(), "imap");
            addServer(properties, provider.getSmtpServer(), "smtp");
            return properties;
        }

        private static void addServer(Properties properties, ImapServerInfo server, String protocol) {
            if (server == null) {
                return;
            }
            // Example: an SMTP server with ssl gives the prefix "mail.smtps.", so its port goes
            // under "mail.smtps.port"; without ssl the key is "mail.smtp.port".
            String prefix = "mail." + (server.isUsingSsl() ? protocol + "s" : protocol) + ".";
            properties.put(prefix + "host", server.getHost());
            properties.put(prefix + "port", String.valueOf(server.getPort()));
            properties.put(prefix + "starttls.enable", String.valueOf(server.isUsingStarttls()));
            if (server.getAuthMechanism() != null) {
                properties.put(prefix + "auth.mechanisms", server.getAuthMechanism());
            }
            // Only SMTP gets auth set to true; the IMAP store signs in with the login and password
            // passed to connect.
            if (protocol.equals("smtp")) {
                properties.put(prefix + "auth", "true");
            }
        }

        public Session getMailSession() {
            return mSession;
        }

        public Store getStore() {
            return mStore;
        }

        public ImapProvider getProvider() {
            return mProvider;
        }

        public String getLogin() {
            return mLogin;
        }

        String getPassword() {
            return mPassword;
        }

        /**
         * The app's id of an IMAP folder: the provider's name table first, then INBOX and the
         * special-use attributes, else a stable id made from the full name.
         */
        public synchronized long getFolderId(Folder folder) throws MessagingException {
            // The name is recorded under its id on every call, so a later getFolder for that id
            // needs no listing; if two names resolve to one id, the last one seen wins.
            String name = folder.getFullName();
            long id = resolveFolderId(folder, name);
            mFolderNames.put(id, name);
            return id;
        }

        private long resolveFolderId(Folder folder, String name) throws MessagingException {
            // Order of checks: the provider's name table (ignoring case), then INBOX, then the
            // first Sent, Drafts, Trash or Junk special-use attribute in the folder's list, then
            // the hash of the name.
            for (ImapFolderName folderName : mProvider.getFolderNames()) {
                if (name.equalsIgnoreCase(folderName.getFolderName())) {
                    return folderName.getFolderId();
                }
            }
            if ("INBOX".equalsIgnoreCase(name)) {
                return INBOX_ID;
            }
            if (folder instanceof IMAPFolder) {
                for (String attribute : ((IMAPFolder) folder).getAttributes()) {
                    switch (attribute) {
                        case "\\Sent":
                            return SENT_ID;
                        case "\\Drafts":
                            return DRAFTS_ID;
                        case "\\Trash":
                            return TRASH_ID;
                        case "\\Junk":
                            return SPAM_ID;
                    }
                }
            }
            // The mask keeps the low 31 bits of the name's hash, so the offset is 0 to 2147483647
            // and the id is never below the base; String.hashCode is fixed by the language, so a
            // name gets the same id in every run, and two names with one hash share an id.
            return USER_FOLDER_BASE_ID + (name.hashCode() & 0x7fffffffL);
        }

        /**
         * The IMAP folder of an app folder id; lists the folders once when the id is not known yet.
         */
        public synchronized Folder getFolder(long folderId) throws MessagingException {
            // An unknown id triggers a listing of "*", every folder at every depth, which records
            // each one; an id that no folder has repeats the listing on each call.
            if (!mFolderNames.containsKey(folderId)) {
                for (Folder folder : mStore.getDefaultFolder().list("*")) {
                    getFolderId(folder);
                }
            }
            String name = mFolderNames.get(folderId);
            if (name == null) {
                // Thrown when even after listing no folder maps to the id.
                throw new javax.mail.FolderNotFoundException();
            }
            // The folder comes back unopened; callers open it and close it themselves.
            return mStore.getFolder(name);
        }

        public static boolean isSystem(long folderId) {
            // True for any id below the base, including provider table ids placed there; a table
            // id above it counts as a user folder.
            return folderId < USER_FOLDER_BASE_ID;
        }

        void close() {
            try {
                mStore.close();
            } catch (MessagingException e) {
                LOG.w("IMAP store not closed", e);
            }
        }
    }
}
