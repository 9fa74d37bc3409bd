package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * The server refused the filter states: every pending action is undone, newest first, putting the
 * item back to the state it had before, and dropped. The count is the number of actions undone.
 */
public class RollbackPushFiltersDbCommand<ID> extends DatabaseCommand<Void, PushFilterActionEntity, ID> {

    public RollbackPushFiltersDbCommand(Context context) {
        super(context, PushFilterActionEntity.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, ID> request(Dao<PushFilterActionEntity, ID> dao) throws SQLException {
        List<PushFilterActionEntity> actions = dao.queryBuilder()
                .orderBy(PushFilterActionEntity._ID, false)
                .query();
        Dao<PushFilterEntity, Long> itemDao = getDao(PushFilterEntity.class);
        for (PushFilterActionEntity action : actions) {
            PushFilterEntity item = itemDao.queryForId(action.getItem().getGeneratedId());
            if (item != null) {
                item.setState(!action.getState());
                itemDao.update(item);
            }
        }
        dao.delete(actions);
        return new AsyncDbHandler.CommonResponse<>(actions.size());
    }
}
