/*
 * Loads the thread representations of one account whose changes column shares at least one set bit
 * with a mask. Each loaded object is refreshed before the list is returned with its size as the
 * count. The mask and account travel in ChangedThreadsParams, whose equals and hashCode compare
 * both fields.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Returns the account's thread representations whose "changes" column has any bit of the mask
 * set.
 */
public class SelectLocalChangedThreadsDbCmd extends BaseThreadsDbCmd<SelectLocalChangedThreadsDbCmd.ChangedThreadsParams> {

    public SelectLocalChangedThreadsDbCmd(Context context, ChangedThreadsParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // The raw clause ANDs the changes column with the mask, which is bound as an integer
        // SelectArg. For example, mask 0b0101 matches a row with changes 0b0100 (the AND gives 4)
        // but not one with 0b1010 (the AND gives 0). The account limit is the subquery from
        // getAccountThreadsQuery, matched against the mail thread column.
        List<MailThreadRepresentation> representations = dao.queryBuilder().where()
                .raw("(" + MailThreadRepresentation.COL_NAME_CHANGES + " & ?) <> 0",
                        new SelectArg(SqlType.INTEGER, getParams().mMask.getValue()))
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, getAccountThreadsQuery(getParams().mAccount))
                .query();
        // The shared object cache hands back the objects it holds; rows changed by update
        // statements since are read again into them.
        for (MailThreadRepresentation item : representations) {
            dao.refresh(item);
        }
        // The count is the list size, so no match gives an empty list and a count of 0.
        return new AsyncDbHandler.CommonResponse<>(representations, representations.size());
    }

    public static class ChangedThreadsParams {
        private final String mAccount;
        private final ChangesBitmask mMask;

        public ChangedThreadsParams(String account, ChangesBitmask mask) {
            mAccount = account;
            mMask = mask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChangedThreadsParams that = (ChangedThreadsParams) o;
            // Both fields are dereferenced here and in hashCode, so account and mask must be
            // non-null.
            return mAccount.equals(that.mAccount) && mMask.equals(that.mMask);
        }

        @Override
        public int hashCode() {
            return 31 * mAccount.hashCode() + mMask.hashCode();
        }
    }
}
