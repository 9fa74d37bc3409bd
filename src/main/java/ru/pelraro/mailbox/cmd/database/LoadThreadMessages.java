/*
 * Reads one page of the messages of one thread and account, newest first, filtering by thread id
 * in place of a folder.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads one page of the stored messages of a thread, newest first.
 */
public class LoadThreadMessages extends DatabaseCommand<LoadMailsParams<String>, MailMessage, Integer> {

    public LoadThreadMessages(Context context, LoadMailsParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // The container id is the thread id, and there is no folder filter, so the page spans
        // every folder. For example, offset 0 with limit 10 returns the ten newest messages of the
        // thread.
        List<MailMessage> messages = dao.queryBuilder()
                .orderBy(MailMessage.COL_NAME_DATE, false)
                .offset((long) getParams().getOffset())
                .limit((long) getParams().getLimit())
                .where().eq(MailMessage.COL_NAME_MAIL_THREAD_ID, getParams().getContainerId())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount())
                .query();
        return new AsyncDbHandler.CommonResponse<>(messages, messages.size());
    }
}
