/*
 * Replaces the stored content of one message with the given content in a single request. request
 * deletes the old content row and every attachment row pointing at it, inserts the new content,
 * and inserts each attachment list with its parent set to the new row. It then sets the
 * has-content flag on the matching message. Message id and account together identify the old row,
 * so content with the same id under another account is left alone.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Stores a message content loaded from the server: the row stored before for the same message and
 * account is replaced together with its attachments, the attachments are stored with the new row,
 * and the message is marked as having content. The item is the stored content.
 */
public class InsertMailContentCommand extends DatabaseCommand<InsertMailContentCommand.Params, MailMessageContent, Integer> {

    public InsertMailContentCommand(Context context, Params params) {
        super(context, MailMessageContent.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        MailMessageContent content = getParams().getContent();
        // Runs before the insert, because its id and account filter would otherwise match the new
        // row too and delete it.
        deleteStored(dao, content);
        int count = dao.create(content);
        // Attachments are inserted only after the content row exists, so its generated id is
        // available for their parent reference.
        createAll(Attach.class, content.getAttachList(), content);
        createAll(AttachLink.class, content.getAttachLinksList(), content);
        createAll(AttachCloud.class, content.getAttachmentsCloud(), content);
        createAll(AttachCloudStock.class, content.getAttachmentsCloudStock(), content);
        createAll(AttachMoney.class, content.getAttachMoney(), content);
        markMessage(content);
        // The count is that of the content row alone; attachment inserts and the message update
        // are not included.
        return new AsyncDbHandler.CommonResponse<>(content, count);
    }

    private void deleteStored(Dao<MailMessageContent, Integer> dao, MailMessageContent content) throws SQLException {
        // This subquery selects only the generated ids of the old content rows. It is not run
        // here; each child delete embeds it as IN (SELECT ...).
        QueryBuilder<MailMessageContent, Integer> stored = dao.queryBuilder().selectColumns(MailMessageContent.COL_NAME_GENERATED_ID);
        stored.where().eq(MailMessageContent.COL_NAME_ID, content.getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, content.getAccount());
        // Children are deleted while the parent rows still exist. Deleting the content first would
        // leave the subquery empty, and the attachment rows would remain.
        deleteChildren(Attach.class, Attach.COL_NAME_MESSAGE_CONTENT, stored);
        deleteChildren(AttachLink.class, AttachLink.COL_NAME_MESSAGE_CONTENT, stored);
        deleteChildren(AttachCloud.class, AttachCloud.COL_NAME_MESSAGE_CONTENT, stored);
        deleteChildren(AttachCloudStock.class, AttachCloudStock.COL_NAME_MESSAGE_CONTENT, stored);
        deleteChildren(AttachMoney.class, AttachMoney.COL_NAME_MESSAGE_CONTENT, stored);
        DeleteBuilder<MailMessageContent, Integer> delete = dao.deleteBuilder();
        delete.where().eq(MailMessageContent.COL_NAME_ID, content.getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, content.getAccount());
        delete.delete();
    }

    private <E> void deleteChildren(Class<E> clazz, String column, QueryBuilder<MailMessageContent, Integer> stored) throws SQLException {
        Dao<E, Object> dao = getDao(clazz);
        DeleteBuilder<E, Object> delete = dao.deleteBuilder();
        // in() with a QueryBuilder becomes an SQL subquery, so the old rows are matched without
        // loading them into memory.
        delete.where().in(column, stored);
        delete.delete();
    }

    private <E> void createAll(Class<E> clazz, Collection<E> items, MailMessageContent content) throws SQLException {
        // A null or empty list inserts nothing.
        if (items == null || items.isEmpty()) {
            return;
        }
        Dao<E, Object> dao = getDao(clazz);
        for (E item : new ArrayList<>(items)) {
            // Each item gets the new content as its parent before the insert, so its
            // message-content column refers to the new row.
            setContent(item, content);
            dao.create(item);
        }
    }

    /**
     * Sets the parent reference for the five attachment types handled here. An item of any other
     * type is left unchanged and would be inserted without a parent.
     */
    private static void setContent(Object item, MailMessageContent content) {
        if (item instanceof Attach) {
            ((Attach) item).setMessageContent(content);
        } else if (item instanceof AttachLink) {
            ((AttachLink) item).setMessageContent(content);
        } else if (item instanceof AttachCloud) {
            ((AttachCloud) item).setMessageContent(content);
        } else if (item instanceof AttachCloudStock) {
            ((AttachCloudStock) item).setMessageContent(content);
        } else if (item instanceof AttachMoney) {
            ((AttachMoney) item).setMessageContent(content);
        }
    }

    /**
     * Updates every stored message with the content's id and account, not one row by key. If none
     * match, nothing changes and no error is raised.
     */
    private void markMessage(MailMessageContent content) throws SQLException {
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        UpdateBuilder<MailMessage, Integer> update = messageDao.updateBuilder();
        update.updateColumnValue(MailMessage.COL_NAME_HAS_CONTENT, true);
        update.where().eq(MailMessage.COL_NAME_ID, content.getId())
                .and().eq(MailMessage.COL_NAME_ACCOUNT, content.getAccount());
        update.update();
    }

    /**
     * Holds the content to store. The reference is kept as given, not copied.
     */
    public static class Params {
        private final MailMessageContent mContent;

        public Params(MailMessageContent content) {
            mContent = content;
        }

        public MailMessageContent getContent() {
            return mContent;
        }
    }
}
