/*
 * Command group that writes a queued letter to the database. InsertParams creates the params row,
 * then one row for each attachment info, each removed-attachment index and each money attach, each
 * pointing back at the params row. onExecuteCommand passes every command's result on but keeps
 * only the insert's as the group's result, so commands added before it do not set it.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.RemovedAttachedFileIndex;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Puts a message into the send queue: the params row with its attachment, removed-index and
 * money rows. Commands added at the front (e.g. deleting the old row) run first; the result is
 * the response of the insert.
 */
public class SendMessagePersistCommand extends CommandGroup {

    /**
     * Kept so the insert can be recognised by identity among the group's commands.
     */
    private final InsertParams mInsert;

    public SendMessagePersistCommand(Context context, SendMessagePersistParamsImpl params) {
        mInsert = new InsertParams(context, params);
        addCommand(mInsert);
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // Identity test: the results of the other commands are returned to the group but not
        // stored.
        if (command == mInsert) {
            setResult(result);
        }
        return result;
    }

    static class InsertParams extends DatabaseCommand<SendMessagePersistParamsImpl, SendMessagePersistParamsImpl, Long> {

        InsertParams(Context context, SendMessagePersistParamsImpl params) {
            super(context, SendMessagePersistParamsImpl.class, params);
        }

        @Override
        public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao)
                throws SQLException {
            SendMessagePersistParamsImpl params = getParams();
            // The params row is created first because each child row below is given params as its
            // parent.
            int count = dao.create(params);
            Dao<AttachPersistInfo, Long> attachDao = getDao(AttachPersistInfo.class);
            for (AttachPersistInfo info : params.getAttachInfos()) {
                info.setSendMessagePersistParams(params);
                attachDao.create(info);
            }
            Dao<RemovedAttachedFileIndex, Long> indexDao = getDao(RemovedAttachedFileIndex.class);
            for (RemovedAttachedFileIndex index : params.getRemovedAttachedFileIndexes()) {
                index.setSendMessagePersistParams(params);
                indexDao.create(index);
            }
            Dao<AttachMoney, Integer> moneyDao = getDao(AttachMoney.class);
            for (AttachMoney money : params.getMoneyAttaches()) {
                money.setPersistParams(params);
                // createOrUpdate rather than create, so a money row with an existing id is updated
                // instead of failing.
                moneyDao.createOrUpdate(money);
            }
            // The count covers only the params insert, not the child rows.
            return new AsyncDbHandler.CommonResponse<>(params, count);
        }
    }
}
