package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Drops the stored last-modified marks of one folder of an account, so its messages and threads
 * are loaded in full next time. The count is the number of folder rows changed.
 */
public class DropLastModifiedCommand extends DatabaseCommand<CommandParams<Long>, MailBoxFolder, Integer> {

    public DropLastModifiedCommand(Context context, CommandParams<Long> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
        update.updateColumnValue(MailBoxFolder.COL_NAME_MESSAGES_LAST_MODIFIED, 0L);
        update.updateColumnValue(MailBoxFolder.COL_NAME_THREADS_LAST_MODIFIED, 0L);
        update.where().eq(MailBoxFolder.COL_NAME_ID, getParams().getParams())
                .and().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getAccount());
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }
}
