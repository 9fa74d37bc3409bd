/*
 * Works in two steps. First, a query on the mail table picks the account's rows whose id or thread
 * id (the column is fixed by the factory used) is among the given ids, and collects their From
 * addresses in lower case. Then every contact of the account is scanned and kept when its
 * lower-cased e-mail is among those senders. The result is published in a volatile field and also
 * returned inside OK. getEmails stays empty until a run succeeds and keeps its former value after
 * an SQL error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.EmailAddress;

/**
 * Finds which senders of the given mails (or of all mails of the given threads) are in the
 * account's address book. Progress reports each mail looked at; {@link #getEmails()} holds the
 * addresses found (lower case).
 */
@LogConfig(logTag = "GetEmailsInAddressbookCmd")
public class GetEmailsInAddressbookCmd extends Command<GetEmailsInAddressbookCmd.Params, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(GetEmailsInAddressbookCmd.class);

    private final Context mContext;
    @Nullable
    private final ProgressListener<ProgressData> mProgressListener;
    /**
     * Starts as an empty set, so getEmails never returns null.
     */
    private volatile Set<String> mEmails = Collections.emptySet();

    /**
     * Private, so only the two factories below choose which column is matched.
     */
    private GetEmailsInAddressbookCmd(Context context, Params params, @Nullable ProgressListener<ProgressData> listener) {
        super(params);
        mContext = context.getApplicationContext();
        mProgressListener = listener;
    }

    public static GetEmailsInAddressbookCmd forThreads(Context context, MailboxContext mailboxContext,
                                                       @Nullable ProgressListener<ProgressData> listener, String... threadIds) {
        return new GetEmailsInAddressbookCmd(context, new Params(mailboxContext, MailMessage.COL_NAME_MAIL_THREAD_ID, threadIds), listener);
    }

    public static GetEmailsInAddressbookCmd forMails(Context context, MailboxContext mailboxContext,
                                                     @Nullable ProgressListener<ProgressData> listener, String... mailIds) {
        return new GetEmailsInAddressbookCmd(context, new Params(mailboxContext, MailMessage.COL_NAME_ID, mailIds), listener);
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        Params params = getParams();
        String login = params.mMailboxContext.getProfile().getLogin();
        try {
            Dao<MailMessage, Integer> messageDao = MailContentProvider.getDao(mContext, MailMessage.class);
            // The cast passes the ids as the varargs array itself, one value per id.
            List<MailMessage> messages = messageDao.queryBuilder().where()
                    .in(params.mColumn, (Object[]) params.mIds)
                    .and().eq(MailMessage.COL_NAME_ACCOUNT, login)
                    .query();
            // Removes senders repeated across mails, keeping the order of first appearance.
            Set<String> senders = new LinkedHashSet<>();
            int done = 0;
            for (MailMessage message : messages) {
                for (EmailAddress address : AddressParser.parse(message.getFrom())) {
                    senders.add(address.getAddress().toLowerCase(Locale.ROOT));
                }
                done++;
                // Reported after each mail, with done running from 1 to the total. Three mails
                // give 1/3, 2/3 and 3/3; no mails give no report.
                if (mProgressListener != null) {
                    mProgressListener.updateProgress(new ProgressData(done, messages.size()));
                }
            }
            Set<String> found = new LinkedHashSet<>();
            // When no sender was found, the contact query is skipped and the result stays empty.
            if (!senders.isEmpty()) {
                Dao<Contact, Long> contactDao = MailContentProvider.getDao(mContext, Contact.class);
                // All contacts of the account are loaded and matched in memory. Case is ignored on
                // both sides because both are lower-cased with the root locale.
                for (Contact contact : contactDao.queryBuilder().where()
                        .eq(Contact.COL_NAME_ACCOUNT, login).query()) {
                    // Contacts without an e-mail are skipped. An address held by several contacts
                    // is kept once by the set.
                    String email = contact.getEmail() == null ? null : contact.getEmail().toLowerCase(Locale.ROOT);
                    if (email != null && senders.contains(email)) {
                        found.add(email);
                    }
                }
            }
            // Wrapped read-only before it is published through the volatile field, so readers on
            // other threads see the whole set.
            mEmails = Collections.unmodifiableSet(found);
            return new CommandStatus.OK<>(mEmails);
        } catch (SQLException e) {
            LOG.e("Unable to look up senders", e);
            return new CommandStatus.ERROR<>();
        }
    }

    @NonNull
    public Set<String> getEmails() {
        return mEmails;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }

    /**
     * Holds the whole MailboxContext. The login is read from its profile when the command runs,
     * not when it is built.
     */
    static class Params {
        private final MailboxContext mMailboxContext;
        private final String mColumn;
        private final String[] mIds;

        Params(MailboxContext mailboxContext, String column, String[] ids) {
            mMailboxContext = mailboxContext;
            mColumn = column;
            mIds = ids;
        }

        @Override
        public String toString() {
            // Gives the column name followed by " in " and the ids, e.g. "... in [a, b]".
            return mColumn + " in " + Arrays.toString(mIds);
        }
    }

    /**
     * How many of the mails were looked at.
     */
    public static class ProgressData {
        private final int mDone;
        private final int mTotal;

        public ProgressData(int done, int total) {
            mDone = done;
            mTotal = total;
        }

        public int getDone() {
            return mDone;
        }

        public int getTotal() {
            return mTotal;
        }
    }
}
