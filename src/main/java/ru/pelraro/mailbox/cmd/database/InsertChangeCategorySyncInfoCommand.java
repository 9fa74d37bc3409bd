package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;

/**
 * Stores a pending category change; the item is the stored row with its generated id, which the
 * sync action then refers to.
 */
public class InsertChangeCategorySyncInfoCommand extends DatabaseCommand<ChangeMailCategorySyncInfo, ChangeMailCategorySyncInfo, Integer> {

    public InsertChangeCategorySyncInfoCommand(Context context, ChangeMailCategorySyncInfo info) {
        super(context, ChangeMailCategorySyncInfo.class, info);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, Integer> request(Dao<ChangeMailCategorySyncInfo, Integer> dao) throws SQLException {
        int count = dao.create(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams(), count);
    }
}
