/*
 * Collects the lower-cased sender addresses of the chosen mails of one account, then counts how
 * many of that account's mails have at least one of those senders. The constructor packs the login
 * and the choice into Params. onExecute runs two queries: the first picks the chosen rows, by
 * folder when all are checked and by id otherwise; the second reads every mail of the account. An
 * SQLException is logged and turned into ERROR.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.EmailAddress;

/**
 * Before all mail of some senders is removed: finds the senders of the chosen mails (of every
 * mail of the chosen folders when all are checked) and counts the account's mails from them.
 * OK holds the {@link CountResult}.
 */
@LogConfig(logTag = "CountAllMessagesCommand")
public class CountAllMessagesCommand extends Command<CountAllMessagesCommand.Params, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(CountAllMessagesCommand.class);

    private final Context mContext;

    /**
     * Only the login is taken from the mailbox context. The application context is kept rather
     * than the caller's, so a queued command holds no shorter-lived context.
     */
    public CountAllMessagesCommand(Context context, MailboxContext mailboxContext, List<String> folderIds,
                                   List<String> messageIds, boolean allChecked) {
        super(new Params(mailboxContext.getProfile().getLogin(), folderIds, messageIds, allChecked));
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        Params params = getParams();
        try {
            Dao<MailMessage, Integer> dao = MailContentProvider.getDao(mContext, MailMessage.class);
            // The trailing and() leaves the Where open for the folder or id clause added just
            // below. Exactly one of the two is always appended, so the query reads "account =
            // login AND (folder or id) IN (...)".
            Where<MailMessage, Integer> chosen = dao.queryBuilder().where().eq(MailMessage.COL_NAME_ACCOUNT, params.mLogin).and();
            // With all checked, the message ids are ignored and every mail in the given folders
            // counts as chosen. Otherwise the folder ids are ignored.
            if (params.mAllChecked) {
                chosen.in(MailMessage.COL_NAME_FOLDER, params.mFolderIds.toArray());
            } else {
                chosen.in(MailMessage.COL_NAME_ID, params.mMessageIds.toArray());
            }
            // The LinkedHashSet drops senders repeated across mails and keeps the order of first
            // appearance, which becomes the order of getSenders().
            Set<String> senders = new LinkedHashSet<>();
            for (MailMessage message : chosen.query()) {
                senders.addAll(sendersOf(message));
            }
            int count = 0;
            // With no senders no mail can match, so the account-wide query is skipped and the
            // count stays 0.
            if (!senders.isEmpty()) {
                // The break counts each mail once, even when several of its From addresses are
                // among the senders. For senders {a@x, b@y}, a mail from both adds 1, not 2. The
                // chosen mails are in this query too, so they are counted as well.
                for (MailMessage message : dao.queryBuilder().where().eq(MailMessage.COL_NAME_ACCOUNT, params.mLogin).query()) {
                    for (String sender : sendersOf(message)) {
                        if (senders.contains(sender)) {
                            count++;
                            break;
                        }
                    }
                }
            }
            return new CommandStatus.OK<>(new CountResult(senders.toArray(new String[0]), count));
        } catch (SQLException e) {
            LOG.e("Unable to count messages", e);
            return new CommandStatus.ERROR<>();
        }
    }

    /**
     * A From header may hold several addresses. Lower-casing with the root locale makes matching
     * ignore case in the same way on any device language.
     */
    private static List<String> sendersOf(MailMessage message) {
        List<String> senders = new ArrayList<>();
        for (EmailAddress address : AddressParser.parse(message.getFrom())) {
            senders.add(address.getAddress().toLowerCase(Locale.ROOT));
        }
        return senders;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Runs on the shared single-thread DATABASE executor, so it queues behind other database
        // commands instead of running alongside them.
        return executors.getSingleCommandExecutor("DATABASE");
    }

    /**
     * The lists are stored as passed. Only one of them is read, chosen by mAllChecked.
     */
    static class Params {
        final String mLogin;
        final List<String> mFolderIds;
        final List<String> mMessageIds;
        final boolean mAllChecked;

        Params(String login, List<String> folderIds, List<String> messageIds, boolean allChecked) {
            mLogin = login;
            mFolderIds = folderIds;
            mMessageIds = messageIds;
            mAllChecked = allChecked;
        }
    }

    public static class CountResult {
        private final String[] mSenders;
        private final int mMessagesCount;

        public CountResult(String[] senders, int messagesCount) {
            mSenders = senders;
            mMessagesCount = messagesCount;
        }

        public String[] getSenders() {
            return mSenders;
        }

        public int getMessagesCount() {
            return mMessagesCount;
        }
    }
}
