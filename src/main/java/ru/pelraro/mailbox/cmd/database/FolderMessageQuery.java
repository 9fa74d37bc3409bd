/*
 * Restricts the message query of MailsMergerDelegate to one folder. The constructor passes the
 * DAOs, account and thread bounds to the parent. getBaseWhere supplies the starting condition,
 * which matches mFolder against the stored folder id.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

class FolderMessageQuery extends MailsMergerDelegate {

    private long folderId;

    public FolderMessageQuery(Dao<MailMessage, Integer> messageDao,
                              Dao<MailMessageContent, Integer> messageContentDao,
                              Dao<MailThreadRepresentation, Integer> representationDao,
                              Dao<MailThread, Integer> threadDao,
                              String account, Long folderId, String baseThreadId, String lastThreadId) {
        super(messageDao, messageContentDao, representationDao, threadDao, account, baseThreadId, lastThreadId);
        // folderId is unboxed here, so a null Long throws NullPointerException.
        this.folderId = folderId;
    }

    @Override
    Where<MailMessage, Integer> getBaseWhere() throws SQLException {
        final QueryBuilder<MailMessage, Integer> builder = getDao().queryBuilder();
        // A new QueryBuilder is created on every call. Each returned Where therefore starts with
        // only the folder condition, and callers can chain more onto it.
        Where<MailMessage, Integer> where = builder.where();
        where.eq("mFolder", folderId);
        return where;
    }
}
