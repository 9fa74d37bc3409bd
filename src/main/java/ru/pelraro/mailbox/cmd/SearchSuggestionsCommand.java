/*
 * Gathers the search screen's suggestions on the "DATABASE" single-command executor. onExecute
 * runs two queries on the same context: recent searches and the current login's contacts, which it
 * maps to MailAccount entries. The results sit in two fields that start as empty lists, and
 * callers read them through the getters after execution. Because the two queries run one after the
 * other, a failure in the contact query can leave recent searches filled while suggestions stay
 * empty.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailAccount;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * What the search screen offers before anything is typed: the people of the account's address
 * book and the latest searches (newest first, at most {@link RecentMailboxSearch#MAX_RECENT_SEARCHES_COUNT}).
 * Ends with OK, or ERROR when the database can't be read.
 */
@LogConfig(logTag = "SearchSuggestionsCommand")
public class SearchSuggestionsCommand extends Command<MailboxContext, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(SearchSuggestionsCommand.class);

    private final Context mContext;
    /**
     * Starts as an immutable empty list, so the getter never returns null, even before execution
     * or after an error.
     */
    private List<MailAccount> mSuggestions = Collections.emptyList();
    private List<RecentMailboxSearch> mRecentSearches = Collections.emptyList();

    public SearchSuggestionsCommand(Context context, MailboxContext mailboxContext) {
        super(mailboxContext);
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        try {
            Dao<RecentMailboxSearch, Long> searchDao = MailContentProvider.getDao(mContext, RecentMailboxSearch.class);
            // Descending date order is applied before the limit, so the limit keeps the newest
            // searches and drops the oldest ones.
            mRecentSearches = searchDao.queryBuilder()
                    .orderBy(RecentMailboxSearch.COLUMN_NAME_SEARCH_DATE, false)
                    .limit((long) RecentMailboxSearch.MAX_RECENT_SEARCHES_COUNT)
                    .query();
            Dao<Contact, Long> contactDao = MailContentProvider.getDao(mContext, Contact.class);
            // The query is filtered by the login of the profile in the command's mailbox context
            // and sorted by display name, ascending.
            List<Contact> contacts = contactDao.queryBuilder()
                    .orderBy(Contact.COL_NAME_DISPLAY_NAME, true)
                    .where().eq(Contact.COL_NAME_ACCOUNT, getParams().getProfile().getLogin())
                    .query();
            List<MailAccount> suggestions = new ArrayList<>(contacts.size());
            for (Contact contact : contacts) {
                MailAccount account = new MailAccount();
                // The numeric contact id becomes the suggestion's string id; for example, contact
                // 42 gives "42".
                account.setId(String.valueOf(contact.getId()));
                account.setName(contact.getDisplayName());
                account.setEmail(contact.getEmail());
                suggestions.add(account);
            }
            // Assigned only after every contact is mapped, so an exception inside the loop leaves
            // the previous empty list in place.
            mSuggestions = suggestions;
            return new CommandStatus.OK<>();
        } catch (SQLException e) {
            // Catches an SQLException from either getDao call or either query; the exception is
            // logged and the command ends with ERROR.
            LOG.e("Unable to load search suggestions", e);
            return new CommandStatus.ERROR<>();
        }
    }

    @NonNull
    public List<MailAccount> getSuggestions() {
        return mSuggestions;
    }

    @NonNull
    public List<RecentMailboxSearch> getRecentSearches() {
        return mRecentSearches;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }
}
