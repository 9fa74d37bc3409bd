/*
 * Deletes the pending push-filter actions whose item filter belongs to one of the given accounts.
 * A subquery picks the ids of the item filters of those accounts, and the delete removes the
 * actions that point at those ids. When a last action id is given, actions after it stay. Params
 * turns any account objects into strings.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * Drops the pending filter actions of the given accounts, all of them or those up to an action
 * id. The count is the number of actions dropped.
 */
public class CommitPushFiltersForProfilesDbCommand extends DatabaseCommand<CommitPushFiltersForProfilesDbCommand.Params,
        PushFilterActionEntity, Long> {

    public CommitPushFiltersForProfilesDbCommand(Context context, Params params) {
        super(context, PushFilterActionEntity.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        // With no accounts the command returns 0 at once and runs no query.
        if (getParams().getAccounts().isEmpty()) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        QueryBuilder<PushFilterEntity, Long> accountItems = this.<PushFilterEntity, Long>getDao(PushFilterEntity.class).queryBuilder();
        // Only the id column is selected, as OrmLite requires for a subquery inside in().
        accountItems.selectColumns(PushFilterEntity._ID)
                .where().in(PushFilterEntity.COL_NAME_ACCOUNT, getParams().getAccounts());
        DeleteBuilder<PushFilterActionEntity, Long> delete = dao.deleteBuilder();
        Where<PushFilterActionEntity, Long> where = delete.where().in(PushFilterActionEntity.COL_NAME_ITEM_ID, accountItems);
        // With no last id, every action of these accounts is dropped. Otherwise ids up to and
        // including it are dropped: with last id 40 and actions 38, 40 and 41, it drops 38 and 40
        // and keeps 41.
        if (getParams().getLastActionId() != null) {
            where.and().le(PushFilterActionEntity._ID, getParams().getLastActionId());
        }
        return new AsyncDbHandler.CommonResponse<>(delete.delete());
    }

    public static class Params {
        private final Long mLastActionId;
        private final Collection<String> mAccounts;

        public Params(Collection<?> accounts) {
            // The last action id is null, so no id limit applies.
            this(null, accounts);
        }

        public Params(Long lastActionId, Collection<?> accounts) {
            mLastActionId = lastActionId;
            mAccounts = new ArrayList<>();
            // A null collection leaves the account list empty, and request then answers 0.
            if (accounts != null) {
                for (Object account : accounts) {
                    // String.valueOf turns each element into text, and a null element becomes the
                    // string "null".
                    mAccounts.add(String.valueOf(account));
                }
            }
        }

        public Long getLastActionId() {
            return mLastActionId;
        }

        public Collection<String> getAccounts() {
            return mAccounts;
        }
    }
}
