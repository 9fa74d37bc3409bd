package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Loads one stored entity by its server id within an account. The entity is both the item and
 * the object of the response; the count is 1 when it was found, else 0 and the response failed.
 */
public abstract class LoadEntity<ID, T> extends DatabaseCommand<CommandParams<ID>, T, Integer> {

    public LoadEntity(Context context, Class<T> clazz, CommandParams<ID> params) {
        super(context, clazz, params);
    }

    @Nullable
    protected abstract T loadEntity(Dao<T, Integer> dao) throws SQLException;

    @Override
    public AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
        T entity = loadEntity(dao);
        // No stored row answers as not found (a failed response), so no step runs on a null entity.
        return new AsyncDbHandler.CommonResponse<>(null, entity != null ? 1 : 0, entity, entity,
                entity != null ? null : new SQLException("not found: " + getParams().getParams()));
    }
}
