/*
 * Sets or clears the unread or flagged mark on given messages of one account and records the
 * counter deltas this causes. buildResult selects only the messages whose mark differs from the
 * target value, saves them for undo and counts one step per message. It then sets the operation's
 * bit in the changes column, writes the new mark, reloads the affected cached objects and finally
 * calls update on a CounterUpdater. The query and both updates share applyMessageFilter, so a
 * message that already holds the target value is neither written nor counted.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CounterChanges;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateMailMessageFlag", logLevel = Level.V)
public class UpdateMailMessageFlag extends UpdateMailMessageBase<UpdateMailMessageFlag.Params> {

    private static final Log log = Log.getLog(UpdateMailMessageFlag.class);

    public UpdateMailMessageFlag(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CounterChanges buildResult(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        CounterChanges counterChanges = new CounterChanges();
        QueryBuilder<MailMessage, Integer> messageQueryBuilder = daoMailMessage.queryBuilder();
        applyMessageFilter(messageQueryBuilder);
        // The undo snapshot uses the same filter and is taken before any row is written.
        saveUndo("mail_message", MailMessage.class, messageQueryBuilder);
        CounterUpdater counterUpdater = new CounterUpdater(new FlagDaoCallbacks(), getParams().getMailboxContext().getProfile().getLogin(), getParams().getMailboxContext().getFolderId(), getContext());
        // Read before the writes, because once the new mark is stored the filter's ne condition
        // matches none of these rows.
        List<MailMessage> messages = messageQueryBuilder.query();
        for (MailMessage mailMessage : messages) {
            updateCounters(counterChanges, mailMessage);
        }
        // The changes bit is set before the mark is written, since after that the shared filter
        // would select no rows and the bit would stay unset.
        updateChanges(daoMailMessage);
        updateMarkableField(daoMailMessage);
        // The cached rows still hold the mark they had: they are read again with the new one.
        for (MailMessage mailMessage : messages) {
            daoMailMessage.getObjectCache().remove(MailMessage.class, mailMessage.getGeneratedId());
            daoMailMessage.queryForId(mailMessage.getGeneratedId());
        }
        counterUpdater.update();

        return counterChanges;
    }

    /**
     * The column comes from the operation applied to a stub message, so one method serves both
     * unread and flagged marks; it returns the updated-row count.
     */
    private int updateMarkableField(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        UpdateBuilder<MailMessage, Integer> updateBuilder = daoMailMessage.updateBuilder();
        String column = getParams().operation.getMarkableFieldName(MailMessage.stub());
        applyMessageFilter(updateBuilder);
        updateBuilder.updateColumnValue(column, getParams().operation.getOperationResult());
        return updateBuilder.update();
    }

    /**
     * Writes the SQL expression that buildBitExpression builds for the operation's bit index, with
     * true passed, into the changes column of each filtered row; the statement text is logged
     * first.
     */
    private int updateChanges(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        UpdateBuilder<MailMessage, Integer> updateBuilder = daoMailMessage.updateBuilder();
        applyMessageFilter(updateBuilder);
        updateBuilder.updateColumnExpression("changes",
                BaseThreadsAndMailsDbCmd.buildBitExpression("changes", getParams().operation.getBitIndex(), true));
        log.d("updateStatement : " + updateBuilder.prepareStatementString());
        return updateBuilder.update();
    }

    /**
     * Matches ids in mails, the profile's account and a mark unequal to the target value; for
     * UNREAD_SET on three ids of which one is already unread, two rows match.
     */
    private void applyMessageFilter(StatementBuilder<MailMessage, Integer> messageQueryBuilder) throws SQLException {
        final String markField = getParams().operation.getMarkableFieldName(MailMessage.stub());
        messageQueryBuilder.where()
                .in("_id", (Object[]) getParams().mails).and()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin()).and()
                .ne(markField, getParams().operation.getOperationResult());
    }

    /**
     * Adds one step per message to the thread and folder it sits in; for example, UNREAD_SET on
     * two messages of thread T in folder F increments the unread delta for T and F twice, and any
     * other operation adds nothing.
     */
    private void updateCounters(CounterChanges counterChanges, MailMessage mailMessage) {
        switch (getParams().operation) {
            case UNREAD_UNSET:
                counterChanges.getUnreadChanges().decrement(mailMessage.getMailThreadId(), mailMessage.getFolderId());
                break;
            case UNREAD_SET:
                counterChanges.getUnreadChanges().increment(mailMessage.getMailThreadId(), mailMessage.getFolderId());
                break;
            case FLAG_UNSET:
                counterChanges.getFlaggedChanges().decrement(mailMessage.getMailThreadId(), mailMessage.getFolderId());
                break;
            case FLAG_SET:
                counterChanges.getFlaggedChanges().increment(mailMessage.getMailThreadId(), mailMessage.getFolderId());
                break;
        }
    }

    public static class Params extends BaseParams {
		 /*package*/ final MarkOperation operation;
		 /*package*/ final String[] mails;

        public Params(MailboxContext mailboxContext, MarkOperation operation, String[] messages) {
            super(mailboxContext);
            this.operation = operation;
            // The ids are copied, so later writes to the caller's array do not reach this command.
            mails = Arrays.copyOf(messages, messages.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (!Arrays.equals(mails, params.mails)) return false;
            return operation == params.operation;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (operation != null ? operation.hashCode() : 0);
            result = 31 * result + (mails != null ? Arrays.hashCode(mails) : 0);

            return result;
        }
    }

    /**
     * Gives CounterUpdater this command's DAO lookup and undo recording, so the undo entries it
     * saves join this command's own.
     */
    private class FlagDaoCallbacks implements CounterUpdater.DaoCallback {
        @Override
        public <T> Dao<T, Integer> getDao(Class<T> daoEntityClass) {
            return UpdateMailMessageFlag.this.getDao(daoEntityClass);
        }

        @Override
        public <V> void saveUndo(String tableName, Class<V> daoMailMessage, QueryBuilder<V, ?> messageQueryBuilder) throws SQLException {
            UpdateMailMessageFlag.this.saveUndo(tableName, daoMailMessage, messageQueryBuilder);
        }
    }
}
