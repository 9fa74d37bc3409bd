package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * Forgets the account's push filters of folders: folder ids change with the transport, so the
 * stored ones would point at the wrong folders. The params are the account login.
 */
public class CleanPushFolderFiltersInfo extends DatabaseCommand<String, PushFilterEntity, Long> {

    public CleanPushFolderFiltersInfo(Context context, String login) {
        super(context, PushFilterEntity.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterEntity, Long> request(Dao<PushFilterEntity, Long> dao) throws SQLException {
        DeleteBuilder<PushFilterEntity, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where()
                .eq(PushFilterEntity.COL_NAME_ACCOUNT, getParams())
                .and()
                .eq(PushFilterEntity.COL_NAME_ITEM_TYPE, PushFilter.Type.FOLDER);
        return new AsyncDbHandler.CommonResponse<>(deleteBuilder.delete());
    }
}
