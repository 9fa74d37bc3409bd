/*
 * Trims the mail tables so that each account and folder keeps only its HEADERS_LIMIT messages with
 * the highest _id. Attachment rows are deleted first, then content rows, then message rows, each
 * when it falls outside the kept set. Each of the three statements runs separately, and its
 * duration is logged in seconds. Subclasses can change the attachment table and its join column
 * through the two protected hooks.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BasicCleaner", logLevel = Level.D)
public class BasicCleaner implements Cleaner {

    public static final int HEADERS_LIMIT = 100;

    private static final Log LOG = Log.getLog(BasicCleaner.class);

    @Override
    public void cleanUp(SQLiteDatabase db) throws SQLException {
        String sqlAttaches = createSimpleAttachesStatement();
        String sqlMContent = createDeleteMailContentStatement();
        String messageStmt = createDeleteMessagesStatement();
        long currTime1 = System.currentTimeMillis();
        db.execSQL(sqlAttaches);
        long currTime2 = System.currentTimeMillis();
        LOG.d("clean up times attaches" + String.valueOf((currTime2 - currTime1) / 1000.));

        currTime1 = System.currentTimeMillis();
        db.execSQL(sqlMContent);
        currTime2 = System.currentTimeMillis();
        LOG.d("clean up times mail_message_content" + String.valueOf((currTime2 - currTime1) / 1000.));

        currTime1 = System.currentTimeMillis();
        db.execSQL(messageStmt);
        currTime2 = System.currentTimeMillis();
        LOG.d("clean up times mailmessages" + String.valueOf((currTime2 - currTime1) / 1000.));
    }

    /**
     * The kept-message subquery is already filled in here, so only %1 (table), %2 (table.fkColumn)
     * and %4 (join column) are used. For attachments this gives DELETE FROM mails_attachments
     * WHERE mails_attachments.mMessageContent_id NOT IN (kept content ids).
     */
    protected String createDeleteStatement(String tableName, String fkColumn) {
        String columns = "account, mFolder, id, _id";
        String selection = prepareMailsSelectionStatement(columns);
        String fkPath = new StringBuilder(tableName).append(".").append(fkColumn).toString();
        // Content rows count as kept only when both their _id and the join column match a kept
        // message row.
        String selectFromGroupBy = "SELECT mail_message_content.id FROM mail_message_content," +
                                   "  (" + selection + ") AS t1 " +
                                   "WHERE mail_message_content._id = t1._id AND " +
                                   "mail_message_content.%4$s = t1.%4$s";
        String statement = "DELETE FROM %1$s WHERE %2$s NOT IN ( " +
                selectFromGroupBy +  " );";
        return String.format(statement, tableName, fkPath, Integer.valueOf(HEADERS_LIMIT), getForeignKeyColumn());
    }

    private String createDeleteMessagesStatement() {
        String columns = "id";
        String selection =  prepareMailsSelectionStatement(columns);
        // The selection is fully formatted by prepareMailsSelectionStatement, so this statement
        // has no placeholders left to fill.
        String statement = "DELETE FROM mail_message WHERE id NOT IN ( "
                + selection + " )";
        return String.format(statement, Integer.valueOf(HEADERS_LIMIT));
    }

    private String createSimpleAttachesStatement() {
        return createDeleteStatement(getAttachTableName(), "mMessageContent_id");
    }

    private String createDeleteMailContentStatement() {
        return createDeleteStatement("mail_message_content", "id");
    }

    /**
     * A correlated count returns how many messages in the same account and folder have an _id at
     * or above this row's _id. A row is selected while that count is at most the limit. For a
     * folder with _id 1..150, _id 51 has a count of 100 and is kept, while _id 50 has a count of
     * 101 and is dropped.
     */
    private String prepareMailsSelectionStatement(String columns) {
        String header = "SELECT %2$s FROM ";
        String leftGroup = " mail_message ";
        String rightGroup = " mail_message ";
        String inner = "SELECT COUNT(*) FROM";
        // keeps at most HEADERS_LIMIT newest messages per account and folder
        String statement = header + leftGroup + " m1 " + "WHERE ( " +
                inner + rightGroup + " m2 WHERE m2.mFolder = m1.mFolder AND m2." +
                "account = m1.account AND m2._id >= m1._id ) <= %1$d ORDER BY " +
                "account, mFolder, _id";
        // %1$d receives the limit and %2$s receives the caller's column list.
        return String.format(statement, Integer.valueOf(HEADERS_LIMIT), columns);
    }

    @NonNull
    protected String getAttachTableName() {
        return "mails_attachments";
    }

    /**
     * This is the column substituted for %4$s, which ties content rows to the selected message
     * rows.
     */
    protected String getForeignKeyColumn() {
        return "id";
    }
}
