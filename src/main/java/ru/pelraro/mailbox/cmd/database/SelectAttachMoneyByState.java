/*
 * Returns the money attachments whose state column equals the state passed as params, with their
 * count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Returns the stored money attachments in the given state.
 */
public class SelectAttachMoneyByState extends DatabaseCommand<AttachMoney.State, AttachMoney, Integer> {

    public SelectAttachMoneyByState(Context context, AttachMoney.State state) {
        super(context, AttachMoney.class, state);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        // The enum state is the params and is compared directly with the state column; no match
        // gives an empty list and zero.
        List<AttachMoney> list = dao.queryBuilder().where()
                .eq(AttachMoney.COL_NAME_STATE, getParams())
                .query();
        return new AsyncDbHandler.CommonResponse<>(list, list.size());
    }
}
