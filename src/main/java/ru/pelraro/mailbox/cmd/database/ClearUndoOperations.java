/*
 * Deletes every row of the undo_operations table with one raw SQL statement and returns the row
 * count that executeRaw reports. It needs no input, so null is passed as its params.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.UndoOperation;

public class ClearUndoOperations extends DatabaseCommand<Void, UndoOperation, Integer> {
    public ClearUndoOperations(Context context) {
        super(context, UndoOperation.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UndoOperation, Integer> request(@NonNull Dao<UndoOperation, Integer> dao) throws SQLException {
        int count = dao.executeRaw("DELETE FROM `undo_operations`;");
        return new AsyncDbHandler.CommonResponse<>(count);
    }
}
