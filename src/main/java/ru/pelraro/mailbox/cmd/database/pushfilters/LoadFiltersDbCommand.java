package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Adds a push filter for each stored folder that has none, then loads all group and item push
 * filters together with the id of the newest pending action (0 when
 * none); the response object is a FilterAccessor over them.
 */
public class LoadFiltersDbCommand extends DatabaseCommand<Void, Object, String> {

    @SuppressWarnings("unchecked")
    public LoadFiltersDbCommand(Context context) {
        // The response carries only an object; the transaction runs on the item filter table.
        super(context, (Class) PushFilterEntity.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Object, String> request(Dao<Object, String> dao) throws SQLException {
        Dao<PushGroupFilterEntity, Long> groupDao = getDao(PushGroupFilterEntity.class);
        Dao<PushFilterEntity, Long> itemDao = getDao(PushFilterEntity.class);
        Dao<PushFilterActionEntity, Long> actionDao = getDao(PushFilterActionEntity.class);
        Dao<MailBoxFolder, Long> folderDao = getDao(MailBoxFolder.class);
        // Each stored folder gets its push filter, on until it is switched off.
        for (MailBoxFolder folder : folderDao.queryForAll()) {
            if (itemDao.queryBuilder().where().eq("id", folder.getId()).and()
                    .eq(PushFilterEntity.COL_NAME_ITEM_TYPE, PushFilter.Type.FOLDER).and()
                    .eq(PushFilterEntity.COL_NAME_ACCOUNT, folder.getAccountName()).countOf() == 0) {
                itemDao.create(new PushFilterEntity(folder.getId(), PushFilter.Type.FOLDER,
                        folder.getAccountName(), folder.getName()));
            }
        }
        List<PushGroupFilterEntity> groups = groupDao.queryForAll();
        List<PushFilterEntity> items = itemDao.queryForAll();
        PushFilterActionEntity lastAction = actionDao.queryBuilder()
                .orderBy(PushFilterActionEntity._ID, false)
                .queryForFirst();
        long lastActionId = lastAction != null ? lastAction.getId() : 0;
        return new AsyncDbHandler.CommonResponse<>(new FilterAccessor(groups, items, lastActionId));
    }
}
