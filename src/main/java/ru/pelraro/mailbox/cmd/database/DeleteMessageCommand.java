/*
 * Removes one message of one account along with its stored content, attachments, attachment links
 * and cloud attachments. request first finds the content row by message id and account; only when
 * it exists are that row and the three attachment tables cleared, keyed by the content's generated
 * id. The message row is then found by the same id and account and deleted, and only that count is
 * returned. SQL failures are printed and returned inside the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "DeleteMessageCommand", logLevel = Level.D)
public class DeleteMessageCommand extends DatabaseCommand<CommandParams<String>, MailMessage, Integer> {

    private static final Log log = Log.getLog(DeleteMessageCommand.class);

    /**
     * The four extra daos come from MailContentProvider for the same context in the constructor,
     * so request reaches five tables.
     */
    private final Dao<MailMessageContent, Integer> mContentDao;
    private final Dao<Attach, String> attachDao;
    private final Dao<AttachLink, Integer> attachLinkDao;
    private final Dao<AttachCloud, Integer> cloudAttachDao;

    public DeleteMessageCommand(Context context, CommandParams<String> param) {
        super(context, MailMessage.class, param);
        mContentDao = MailContentProvider.getMailsContentDao(context);
        attachDao = MailContentProvider.getAttachDao(context);
        attachLinkDao = MailContentProvider.getAttachLinkDao(context);
        cloudAttachDao = MailContentProvider.getCloudAttachmentsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        try {
            // Read before any delete: its generated id in memory keys the three attachment deletes
            // that run after the content row is removed.
            final MailMessageContent messageContent = findMessageContent();
            if (messageContent != null) {
                deleteMessageContents();
                deleteAttachments(messageContent);
                deleteAttachLinks(messageContent);
                deleteCloudAttachments(messageContent);
            }
            // Runs even when no content row was found; the returned count covers message rows
            // only.
            final int deletedMessagesCount = deleteMessage(dao);
            return new AsyncDbHandler.CommonResponse<>(deletedMessagesCount);
        } catch (SQLException e) {
            // The trace goes to standard error and the exception travels back inside the response.
            e.printStackTrace();
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    private int deleteMessage(Dao<MailMessage, Integer> dao) throws SQLException {
        final String messageId = getParams().getParams();
        // queryForFirst yields null when no message matches id and account, which gives a count of
        // 0.
        final MailMessage message = dao.queryBuilder().where()
                .eq("_id", messageId).and()
                .eq("account", getParams().getAccount())
                .queryForFirst();
        if (message != null) {
            return dao.delete(message);
        }
        return 0;
    }

    private MailMessageContent findMessageContent() throws SQLException {
        final String messageId = getParams().getParams();
        return mContentDao.queryBuilder().where()
                .eq("_id", messageId).and()
                .eq("account", getParams().getAccount())
                .queryForFirst();
    }

    private void deleteMessageContents() throws SQLException {
        final String messageId = getParams().getParams();
        DeleteBuilder<MailMessageContent, Integer> deleteBuilder = mContentDao.deleteBuilder();
        deleteBuilder.where().eq("_id", messageId).and()
                .eq("account", getParams().getAccount())
                .prepare();
        int deletedRows = mContentDao.delete(deleteBuilder.prepare());
        log.d("deleteMailMessageContent, delete count = " + deletedRows);
    }

    private void deleteAttachments(MailMessageContent contentHolder) throws SQLException {
        DeleteBuilder<Attach, String> deleteBuilder = attachDao.deleteBuilder();
        // Attachments point to their content through the mMessageContent_id column.
        deleteBuilder.where().eq("mMessageContent_id", contentHolder.getGeneratedId()).prepare();
        int deletedRows = attachDao.delete(deleteBuilder.prepare());
        log.d("deleteMailAttachments, delete count = " + deletedRows);
    }

    private void deleteAttachLinks(MailMessageContent contentHolder) throws SQLException {
        DeleteBuilder<AttachLink, Integer> deleteBuilder = attachLinkDao.deleteBuilder();
        // Attach links use the column messageContent_id for the same generated id.
        deleteBuilder.where().eq("messageContent_id", contentHolder.getGeneratedId()).prepare();
        int deletedRows = attachLinkDao.delete(deleteBuilder.prepare());
        log.d("deleteMailAttachLinks, delete count = " + deletedRows);
    }

    private void deleteCloudAttachments(MailMessageContent contentHolder) throws SQLException {
        DeleteBuilder<AttachCloud, Integer> deleteBuilder = cloudAttachDao.deleteBuilder();
        // Cloud attachments use the column messageContent.
        deleteBuilder.where().eq("messageContent", contentHolder.getGeneratedId()).prepare();
        int deletedRows = cloudAttachDao.delete(deleteBuilder.prepare());
        log.d("deleteMailCloudAttachments, delete count = " + deletedRows);
    }
}
