package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Returns the messages of the current account whose "changes" column has any of the given bits
 * set, i.e. the local edits of those kinds not yet sent to the server.
 */
public class SelectChangedMailsCommand extends DatabaseCommand<SelectChangedMailsCommand.Params, MailMessage, Integer> {

    public SelectChangedMailsCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        int mask = new ChangesBitmask.Builder().setBits(getParams().mBitIndexes, true).build().getValue();
        List<MailMessage> messages = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, getParams().getMailboxContext().getProfile().getLogin())
                .and().raw("(" + MailMessage.COL_NAME_CHANGES + " & ?) <> 0", new SelectArg(SqlType.INTEGER, mask))
                .query();
        // The shared object cache hands back the objects it holds; rows changed by update
        // statements since are read again into them.
        for (MailMessage item : messages) {
            dao.refresh(item);
        }
        return new AsyncDbHandler.CommonResponse<>(messages, messages.size(), new Result(messages));
    }

    public static class Params extends BaseParams {
        private final int[] mBitIndexes;

        public Params(MailboxContext mailboxContext, int... bitIndexes) {
            super(mailboxContext);
            mBitIndexes = Arrays.copyOf(bitIndexes, bitIndexes.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;
            return Arrays.equals(mBitIndexes, ((Params) o).mBitIndexes);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(mBitIndexes);
        }
    }

    /**
     * The selected messages.
     */
    public static class Result {
        private final List<MailMessage> mMessages;

        public Result(List<MailMessage> messages) {
            mMessages = messages;
        }

        public List<MailMessage> getMessages() {
            return mMessages;
        }
    }
}
