/*
 * Returns the pending category changes for one category, lowest id first, and makes the first the
 * response item.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;

/**
 * Returns the pending category changes of one category, oldest first; the first one is also the
 * item of the response.
 */
public class SelectChangeMailCategoryInfoCommand extends DatabaseCommand<Integer, ChangeMailCategorySyncInfo, Integer> {

    public SelectChangeMailCategoryInfoCommand(Context context, int categoryId) {
        super(context, ChangeMailCategorySyncInfo.class, categoryId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, Integer> request(Dao<ChangeMailCategorySyncInfo, Integer> dao) throws SQLException {
        // The category column is compared with the id as text, so 7 matches "7"; ordering by id
        // ascending puts the lowest id first.
        List<ChangeMailCategorySyncInfo> list = dao.queryBuilder()
                .orderBy("id", true)
                .where().eq(ChangeMailCategorySyncInfo.COL_NAME_CATEGORY_NAME, String.valueOf(getParams()))
                .query();
        // No rows leaves the item null while the list is empty.
        ChangeMailCategorySyncInfo first = list.isEmpty() ? null : list.get(0);
        return new AsyncDbHandler.CommonResponse<>(list, list.size(), first, null, null);
    }
}
