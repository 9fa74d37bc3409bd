package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Sets the app's own state of a transaction's money attachments (not the server's transaction
 * state).
 */
public class UpdateAttachMoneyInternalState extends UpdateAttachMoney<String> {

    public UpdateAttachMoneyInternalState(Context context, Params<String> params) {
        super(context, params);
    }

    @Override
    protected void applyValues(UpdateBuilder<AttachMoney, Integer> update) throws SQLException {
        update.updateColumnValue(AttachMoney.COL_NAME_STATE, getParams().getState());
    }
}
