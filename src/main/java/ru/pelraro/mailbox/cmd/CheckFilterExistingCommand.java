/*
 * Finds which senders of a filter being added or edited are already named by another stored filter
 * of the same account. The constructor queues one SelectFilterSenders database command, built from
 * the profile login, the filter parameters and an optional excluded filter id. When that command
 * returns with a good status, onExecuteCommand keeps its list of senders and makes OK carrying
 * that list the group result. Senders are compared after trimming and lowercasing, and the
 * excluded filter is skipped so that an edited filter does not collide with itself.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Looks through the account's stored filters for senders of the given filter parameters that
 * another filter already names ({@link #getAlreadyExistFroms()}). Subclasses queue the server
 * request after the check. On its own it ends with OK holding those senders.
 */
public class CheckFilterExistingCommand extends CommandRequestFactory {

    /**
     * Volatile so a caller on another thread sees the list set on the group thread; it stays empty
     * until the lookup succeeds.
     */
    private volatile List<String> mAlreadyExistFroms = Collections.emptyList();

    public CheckFilterExistingCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters) {
        // With no excluded filter every stored filter of the account counts, as when a new filter
        // is added.
        this(context, mailboxContext, parameters, null);
    }

    /**
     * @param excludedFilterId the filter being edited; its own senders don't count
     */
    public CheckFilterExistingCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters,
                                      @Nullable String excludedFilterId) {
        super(context, mailboxContext, SelectFilterSenders.class, AddFilterCommand.class, UpdateFilterCommand.class);
        // Queued in the constructor, so the lookup runs before any command a subclass appends
        // afterwards.
        addCommand(new SelectFilterSenders(context, new Params(mailboxContext.getProfile().getLogin(), parameters, excludedFilterId)));
    }

    public List<String> getAlreadyExistFroms() {
        return mAlreadyExistFroms;
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // When the lookup fails or is cancelled, mAlreadyExistFroms keeps its earlier value and no
        // result is set here.
        if (command instanceof SelectFilterSenders && DatabaseCommand.statusOK(result)) {
            mAlreadyExistFroms = Collections.unmodifiableList(
                    (List<String>) ((AsyncDbHandler.CommonResponse) result).getObj());
            setResult(new CommandStatus.OK<>(mAlreadyExistFroms));
        }
        return result;
    }

    static class Params {
        final String mAccount;
        final FilterParameters mParameters;
        @Nullable
        final String mExcludedFilterId;

        Params(String account, FilterParameters parameters, @Nullable String excludedFilterId) {
            mAccount = account;
            mParameters = parameters;
            mExcludedFilterId = excludedFilterId;
        }
    }

    /**
     * The senders of the parameters that a stored filter of the account also names.
     */
    static class SelectFilterSenders extends DatabaseCommand<Params, Filter, Integer> {

        SelectFilterSenders(Context context, Params params) {
            super(context, Filter.class, params);
        }

        @Override
        public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
            Params params = getParams();
            List<String> existing = new ArrayList<>();
            // All of the account's filters are loaded once, and each sender is then checked
            // against them in memory.
            List<Filter> filters = dao.queryBuilder().where().eq(Filter.COL_NAME_ACCOUNT, params.mAccount).query();
            for (String from : params.mParameters.getFroms()) {
                if (isNamedByOtherFilter(filters, from, params.mExcludedFilterId)) {
                    existing.add(from);
                }
            }
            return new AsyncDbHandler.CommonResponse<>(null, existing.size(), existing);
        }

        private static boolean isNamedByOtherFilter(List<Filter> filters, String from, @Nullable String excludedFilterId) {
            String sender = from.trim().toLowerCase(Locale.ROOT);
            for (Filter filter : filters) {
                // A null excluded id skips no filter.
                if (excludedFilterId != null && TextUtils.equals(excludedFilterId, filter.getId())) {
                    continue;
                }
                for (FilterCondition condition : filter.getFrom()) {
                    // Conditions without a value never match.
                    if (condition.getValue() != null && sender.equals(condition.getValue().trim().toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
