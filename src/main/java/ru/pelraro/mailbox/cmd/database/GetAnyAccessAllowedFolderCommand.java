package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Finds the first folder of the account (in folder order) that is not behind a password; the
 * item is null when every folder is locked or none is stored.
 */
public class GetAnyAccessAllowedFolderCommand extends LoadFolders {

    public GetAnyAccessAllowedFolderCommand(Context context, String login) {
        super(context, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        List<MailBoxFolder> folders = super.request(dao).getList();
        MailBoxFolder folder = folders == null || folders.isEmpty() ? null : folders.get(0);
        return new AsyncDbHandler.CommonResponse<>(folder, folder == null ? 0 : 1);
    }

    @Override
    protected Where<MailBoxFolder, Integer> applyLockFilter(Where<MailBoxFolder, Integer> base) throws SQLException {
        return base.and().ne(MailBoxFolder.COL_NAME_ACCESS_TYPE, MailBoxFolder.ACCESS_TYPE_LOCK);
    }
}
