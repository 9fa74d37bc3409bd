/*
 * Inserts one money attachment row. The attachment object is both the command's parameter and the
 * item of the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Stores a money attachment; the item is the stored row with its generated id.
 */
public class InsertAttachMoneyCmd extends DatabaseCommand<AttachMoney, AttachMoney, Integer> {

    public InsertAttachMoneyCmd(Context context, AttachMoney money) {
        super(context, AttachMoney.class, money);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        // dao.create returns the number of rows inserted, 1 on success, and fills the generated id
        // into the same object, which is then returned.
        int count = dao.create(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams(), count);
    }
}
