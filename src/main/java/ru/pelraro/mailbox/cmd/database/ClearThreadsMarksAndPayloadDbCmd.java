package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Clears the given change bits of the listed representations and empties their change payload
 * (the folders a moved thread came from), once the server has taken the changes.
 */
public class ClearThreadsMarksAndPayloadDbCmd extends ClearThreadsMarksDbCmd {

    public ClearThreadsMarksAndPayloadDbCmd(Context context, ClearMarksParams params) {
        super(context, params);
    }

    @Override
    protected UpdateBuilder<MailThreadRepresentation, Integer> createUpdateBuilder(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = super.createUpdateBuilder(dao);
        updateBuilder.updateColumnValue(MailThreadRepresentation.COL_NAME_CHANGES_PAYLOAD, "");
        return updateBuilder;
    }
}
