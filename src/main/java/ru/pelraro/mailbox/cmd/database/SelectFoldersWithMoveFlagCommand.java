/*
 * Returns the account's folders that hold messages whose changes carry the move bit. A subquery
 * picks the folder column of such messages, and the folder query keeps the account's folders whose
 * id is in that set.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.field.SqlType;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Returns the folders of an account that hold messages whose local changes carry the move bit.
 */
public class SelectFoldersWithMoveFlagCommand extends DatabaseCommand<String, MailBoxFolder, Integer> {

    public SelectFoldersWithMoveFlagCommand(Context context, String login) {
        super(context, MailBoxFolder.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // Mask with only the move bit set; the raw test below keeps messages whose changes share
        // that bit, whatever other bits are set.
        int moveMask = new ChangesBitmask.Builder().setBit(ChangesBitmask.MOVE_BIT_INDEX, true).build().getValue();
        QueryBuilder<MailMessage, Integer> movedFolders = this.<MailMessage, Integer>getDao(MailMessage.class).queryBuilder();
        movedFolders.selectColumns(MailMessage.COL_NAME_FOLDER)
                .where().eq(MailMessage.COL_NAME_ACCOUNT, getParams())
                .and().raw("(" + MailMessage.COL_NAME_CHANGES + " & ?) != 0", new SelectArg(SqlType.INTEGER, moveMask));
        // The IN test returns each folder once however many moved messages it holds, and the
        // account check stays on folders as well.
        List<MailBoxFolder> folders = dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams())
                .and().in(MailBoxFolder.COL_NAME_ID, movedFolders)
                .query();
        return new AsyncDbHandler.CommonResponse<>(folders, folders.size());
    }
}
