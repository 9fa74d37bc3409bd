package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * Stores the new state of one item filter and records the change as a pending action, so it is
 * sent to the server and can be committed or rolled back. The item of the response is the filter.
 */
public class MarkPushFilterItemDbCommand extends MarkPushFilterDbCommand<PushFilterEntity> {

    public MarkPushFilterItemDbCommand(Context context, Params params) {
        super(context, PushFilterEntity.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterEntity, Long> request(Dao<PushFilterEntity, Long> dao) throws SQLException {
        PushFilterEntity entity = dao.queryForId(getParams().getFilter().getId());
        if (entity == null) {
            return new AsyncDbHandler.CommonResponse<>(null, 0);
        }
        entity.setState(getParams().getState());
        dao.update(entity);
        Dao<PushFilterActionEntity, Long> actionDao = getDao(PushFilterActionEntity.class);
        actionDao.create(new PushFilterActionEntity(entity, getParams().getState()));
        return new AsyncDbHandler.CommonResponse<>(entity, 1);
    }
}
