/*
 * Reads one page of the thread representations of a folder, newest first. The account is applied
 * indirectly: a subquery selects the generated ids of the account's threads, and only
 * representations whose thread reference is among them are kept.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Loads one page of the thread representations of a folder, newest first, limited to the threads
 * of the account.
 */
public class LoadThreadRepresentations extends DatabaseCommand<LoadMailsParams<Long>, MailThreadRepresentation, Integer> {

    public LoadThreadRepresentations(Context context, LoadMailsParams<Long> params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Built on the thread DAO and never run by itself; it becomes IN (SELECT ...) inside the
        // main query.
        QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        accountThreads.selectColumns(MailThread.COL_NAME_GENERATED_ID)
                .where().eq(MailThread.COL_NAME_ACCOUNT, getParams().getAccount());
        // Paging applies after both filters, so offset and limit count only the representations of
        // this folder and account.
        List<MailThreadRepresentation> representations = dao.queryBuilder()
                .orderBy(MailThreadRepresentation.COL_NAME_DATE, false)
                .offset((long) getParams().getOffset())
                .limit((long) getParams().getLimit())
                .where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, getParams().getContainerId())
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads)
                .query();
        // The count is the number of representations on the page.
        return new AsyncDbHandler.CommonResponse<>(representations, representations.size());
    }
}
