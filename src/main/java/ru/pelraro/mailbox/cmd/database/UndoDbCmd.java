package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Writes the rows an undo holder saved back into their tables and the DAOs' cache, undoing the
 * change they came from. The holder is released afterwards.
 */
public class UndoDbCmd<T> extends DatabaseCommand<TableCollection, T, Object> {

    public UndoDbCmd(Context context, Class<T> type, TableCollection undoHolder) {
        super(context, type, undoHolder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public AsyncDbHandler.CommonResponse<T, Object> request(Dao<T, Object> dao) throws SQLException {
        int count = 0;
        if (getParams() instanceof EmptyTableCollection) {
            EmptyTableCollection holder = (EmptyTableCollection) getParams();
            TableCollection.CloseableIterator<EntityTableInfo<?>> it = holder.openIterator(false);
            try {
                while (it.hasNext()) {
                    EntityTableInfo<?> tableInfo = it.next();
                    Dao<Object, Object> tableDao = getDao((Class<Object>) tableInfo.getEntityClass());
                    for (Object row : holder.getRows(tableInfo)) {
                        // An update changes only a copy still cached, which the change may have
                        // dropped or left filed as it made it (in the Trash): that copy goes, and
                        // the row read back by its id is cached anew, where the lists read it.
                        Object id = tableDao.extractId(row);
                        tableDao.getObjectCache().remove(tableInfo.getEntityClass(), id);
                        tableDao.createOrUpdate(row);
                        tableDao.queryForId(id);
                        count++;
                    }
                }
            } finally {
                it.close();
            }
        }
        getParams().release();
        return new AsyncDbHandler.CommonResponse<>(count);
    }
}
