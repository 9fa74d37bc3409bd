package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Counts the stored folders. Every account has folders once it was loaded, so a count of zero
 * means the mailbox data was lost (see {@link DatabaseStateCheckCommand}).
 */
public class CheckDatabaseStateCommand extends DatabaseCommand<Void, MailBoxFolder, Integer> {

    public CheckDatabaseStateCommand(Context context) {
        super(context, MailBoxFolder.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>((int) dao.countOf());
    }
}
