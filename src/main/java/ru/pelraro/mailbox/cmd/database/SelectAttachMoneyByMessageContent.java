/*
 * Returns the money attachments whose message content column equals the content id passed as
 * params, with their count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Returns the money attachments of one stored message content.
 */
public class SelectAttachMoneyByMessageContent extends DatabaseCommand<Integer, AttachMoney, Integer> {

    public SelectAttachMoneyByMessageContent(Context context, int messageContentId) {
        super(context, AttachMoney.class, messageContentId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        // The int id given to the constructor is the params, so it is compared directly with the
        // foreign key column; no match gives an empty list.
        List<AttachMoney> list = dao.queryBuilder().where()
                .eq(AttachMoney.COL_NAME_MESSAGE_CONTENT, getParams())
                .query();
        return new AsyncDbHandler.CommonResponse<>(list, list.size());
    }
}
