/*
 * Sets or clears bits in the local changes bitmask of messages chosen by id within the current
 * account. Each row is written back, and the response count is the number of rows updated. Params
 * come only from the factories setFlag, clearFlag and clearFlags. Each pairs a ChangesBitmask
 * marking the affected bits with an operation: OR for set, AND-NOT for clear. The command runs on
 * the executor registered as DATABASE.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SetMessagesFlagCommand")
public class SetMessagesFlagCommand extends DatabaseCommand<SetMessagesFlagCommand.SetMessagesFlagParams, MailMessage, Integer> {

    public SetMessagesFlagCommand(Context context, SetMessagesFlagParams params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        String account = getParams().getMailboxContext().getProfile().getLogin();
        // The cast hands over the id array itself as the varargs array, so each id becomes one IN
        // value. Ids that do not exist, or that belong to another account, are simply not
        // returned.
        List<MailMessage> messages = dao.queryBuilder().where()
                .in("_id", (Object[]) getParams().getIds())
                .and()
                .eq("account", account)
                .query();
                // The mask is read once and applied to every message.
                int bitmask = getParams().getBitmask().getValue();
        int count = 0;
        for (MailMessage message : messages) {
            // Example with local 0b0101 and mask 0b0100: setting gives 0b0101, and clearing gives
            // 0b0001.
            int changesBitmask = getParams().getOperation().apply(message.getLocalChangesBitmask(), bitmask);
            message.setLocalChangesBitmask(changesBitmask);
            // Rows are updated one by one, and count adds what each update reports. The count can
            // be smaller than the number of ids when some ids matched no row.
            count += dao.update(message);
        }
        return new AsyncDbHandler.CommonResponse<>(count);
    }

    public static class SetMessagesFlagParams {
        private final ChangesBitmask bitmask;
        private final String[] ids;
        private final MailboxContext mailboxContext;
        private final FlagOperation operation;

        /**
         * Only the static factories call this. The ids are copied so later writes to the caller's
         * array cannot change the params, and getIds returns another copy for the same reason.
         */
        private SetMessagesFlagParams(MailboxContext mailboxContext, ChangesBitmask bitmask, FlagOperation operation, String[] ids) {
            this.mailboxContext = mailboxContext;
            this.ids = Arrays.copyOf(ids, ids.length);
            this.bitmask = bitmask;
            this.operation = operation;
        }

        public static SetMessagesFlagParams setFlag(MailboxContext mailboxContext, int flagBit, String[] ids) {
            ChangesBitmask bitmask = new ChangesBitmask.Builder().setBit(flagBit, true).build();
            return new SetMessagesFlagParams(mailboxContext, bitmask, new SetFlagOperation(), ids);
        }

        /**
         * The mask marks the bit as true, exactly as in setFlag; it is ClearFlagOperation that
         * turns the marked bit off.
         */
        public static SetMessagesFlagParams clearFlag(MailboxContext mailboxContext, int flagBit, String[] ids) {
            ChangesBitmask bitmask = new ChangesBitmask.Builder().setBit(flagBit, true).build();
            return new SetMessagesFlagParams(mailboxContext, bitmask, new ClearFlagOperation(), ids);
        }

        /**
         * Marks every bit listed in flagBits and clears all of them in one pass, for example bits
         * {0, 2} give the mask 0b101.
         */
        public static SetMessagesFlagParams clearFlags(MailboxContext mailboxContext, int[] flagBits, String[] ids) {
            ChangesBitmask bitmask = new ChangesBitmask.Builder().setBits(flagBits, true).build();
            return new SetMessagesFlagParams(mailboxContext, bitmask, new ClearFlagOperation(), ids);
        }

        public ChangesBitmask getBitmask() {
            return bitmask;
        }

        public MailboxContext getMailboxContext() {
            return mailboxContext;
        }

        public String[] getIds() {
            return Arrays.copyOf(ids, ids.length);
        }

        public FlagOperation getOperation() {
            return operation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SetMessagesFlagParams params = (SetMessagesFlagParams) o;

            // The ids are compared element by element in order, so the same ids in another order
            // make unequal params.
            if (!Arrays.equals(ids, params.ids)) return false;
            if (!bitmask.equals(params.bitmask)) return false;
            if (!operation.equals(params.operation)) return false;
            return mailboxContext.equals(params.mailboxContext);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(ids);
            result = 31 * result + bitmask.hashCode();
            result = 31 * result + mailboxContext.hashCode();
            result = 31 * result + operation.hashCode();
            return result;
        }
    }

    private static class ClearFlagOperation extends FlagOperation {

        private ClearFlagOperation() {
            super();
        }

        @Override
        int apply(int local, int param) {
            // Keeps every local bit except those set in the mask.
            return local & (~param);
        }
    }

    private static class SetFlagOperation extends FlagOperation {

        private SetFlagOperation() {
            super();
        }

        @Override
        int apply(int local, int param) {
            // Adds the mask bits to the local bits and leaves the others as they were.
            return local | param;
        }
    }

    /**
     * Equality and hash depend only on the concrete class. Two separately created SetFlagOperation
     * instances are equal, which lets params from separate factory calls compare equal.
     */
    private static abstract class FlagOperation {

        abstract int apply(int local, int param);

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            return !(o == null || getClass() != o.getClass());

        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }
    }
}
