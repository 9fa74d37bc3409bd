package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores advertising content received from the server for its location: the row already stored
 * for that location is updated, else a new one is saved. The item of the response is the stored
 * content.
 */
public abstract class UpdatePubNativeResultCommand<T extends AdvertisingContent<T>> extends DatabaseCommand<T, T, Long> {

    @SuppressWarnings("unchecked")
    public UpdatePubNativeResultCommand(Context context, T params) {
        super(context, (Class<T>) params.getClass(), params);
    }

    protected abstract T createContent();

    @Override
    public AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        T stored = dao.queryBuilder().where().eq("location", getParams().getLocation()).queryForFirst();
        if (stored == null) {
            stored = createContent();
            stored.mapFrom(getParams(), stored);
            saveContent(dao, stored);
        } else {
            updateContent(dao, stored, getParams());
        }
        return new AsyncDbHandler.CommonResponse<>(stored, 1);
    }

    protected void saveContent(Dao<T, Long> contentDao, T newValue) throws SQLException {
        contentDao.create(newValue);
    }

    /**
     * Copies the received fields onto the stored row and writes it.
     */
    protected void updateContent(Dao<T, Long> contentDao, T original, T newContent) throws SQLException {
        original.mapFrom(newContent, original);
        contentDao.update(original);
    }
}
