/*
 * Queries the send queue for rows still PENDING whose create date falls strictly before a cutoff.
 * The public constructor sets the cutoff to now minus one day, and the package constructor takes
 * it as given.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Selects the messages that have waited in the send queue longer than a day, for the
 * "not sent yet" dialog.
 */
public class SelectOutdatedSendingMessagesForNotification extends DatabaseCommand<Long, SendMessagePersistParamsImpl, Long> {

    /**
     * One day, which is 86,400,000 milliseconds.
     */
    static final long OUTDATED_AFTER_MILLIS = TimeUnit.DAYS.toMillis(1);

    public SelectOutdatedSendingMessagesForNotification(Context context) {
        // The cutoff is fixed when the command is built, not when it runs; built at time T, it
        // selects rows created before T − 86,400,000.
        this(context, System.currentTimeMillis() - OUTDATED_AFTER_MILLIS);
    }

    SelectOutdatedSendingMessagesForNotification(Context context, long createdBefore) {
        super(context, SendMessagePersistParamsImpl.class, createdBefore);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao)
            throws SQLException {
        // lt is strict, so a row created exactly at the cutoff is not selected; with no match the
        // list is empty.
        List<SendMessagePersistParamsImpl> list = dao.queryBuilder().where()
                .eq(SendMessagePersistParamsImpl.COL_NAME_STATE, SendMessageState.PENDING)
                .and().lt(SendMessagePersistParamsImpl.COL_NAME_CREATE_DATE, getParams())
                .query();
        return new AsyncDbHandler.CommonResponse<>(list);
    }
}
