/*
 * Rebuilds the mail_message_content table with a fixed column set by creating a temporary table,
 * copying the listed columns into it, dropping the original and renaming the copy into its place.
 * Columns of the old table that are not in the list are not carried over. The temporary table
 * declares `id` as the autoincrement primary key and makes the pair (`account`, `_id`) unique.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From60To61")
public class From60To61 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.getLog(From60To61.class);

    protected From60To61(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {

        LOG.v("start");

        deleteUnusedColumndsFromTable(db, MailMessageContent.class);

        LOG.v("end");
    }

    /**
     * The steps must run in this order. The copy needs the new table to exist. The drop frees the
     * name that the final rename takes over. The modelClass argument is not read; the table name
     * is fixed inside the method.
     */
    private void deleteUnusedColumndsFromTable(SQLiteDatabase db, Class modelClass) throws SQLException {
        final String tableName = "mail_message_content";
        final String tmpTableName = tableName + "_and" + "mail_3670";
        StringBuilder sql = new StringBuilder();
        // IF NOT EXISTS reuses a temporary table left behind by an earlier run instead of failing.
        // Because of UNIQUE (`account`,`_id`), two source rows with the same account and _id make
        // the INSERT below fail.
        sql.append("CREATE TABLE IF NOT EXISTS `")
                .append(tmpTableName)
                .append("` (" + "`to_list` VARCHAR , `account` VARCHAR , `attachlinks_duedate` VARCHAR , `attachlinks_group_id` VARCHAR , `copy` VARCHAR , `from` VARCHAR , `from_full` VARCHAR , `to` VARCHAR , `subject_re` VARCHAR , `subject_fwd` VARCHAR , `subject` VARCHAR , `let_body_html` VARCHAR , `let_body_plain` VARCHAR , `_id` VARCHAR , `reply_to` VARCHAR , `next_id` VARCHAR , `prev_id` VARCHAR , `quote_string` VARCHAR , `resent_comment` VARCHAR , `resent_date` VARCHAR , `resent_from` VARCHAR , `resent_to` VARCHAR , `reply_all_cc` VARCHAR , `reply_all_to` VARCHAR , `hasHtml` INTEGER , `date_full` BIGINT , `is_replied` SMALLINT , `is_forwarded` SMALLINT , `is_flagged` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `is_unreaded` SMALLINT , UNIQUE (`account`,`_id`) ) ");
        db.execSQL(sql.toString());

        // The same list is used for the INSERT target and the SELECT source, so each column is
        // copied into the column of the same name. Every listed name must exist in the old table,
        // or the SELECT fails.
        String fieldsList = fieldsList();
        sql = new StringBuilder();
        sql.append("INSERT INTO ")
                .append(tmpTableName)
                .append(" (")
                .append(fieldsList)
                .append(") ")
                .append("SELECT ")
                .append(fieldsList)
                .append(" FROM ")
                .append(tableName)
                .append(";");
        LOG.v("coping data from current table " + tableName + " to temp table " + tmpTableName + " with sql statement: " + sql);
        db.execSQL(sql.toString());

        LOG.v("droping table " + tableName);
        db.execSQL("DROP TABLE " + tableName + ";");

        LOG.v("renaming temp table " + tmpTableName + " to current table " + tableName);
        db.execSQL("ALTER TABLE " + tmpTableName + " RENAME TO " + tableName + ";");
    }

    /**
     * These must match the columns declared in the CREATE statement above, one for one.
     */
    private String fieldsList() {
        return "`to_list`, `account`, `attachlinks_duedate`, `attachlinks_group_id`, `copy`, `from`, `from_full`, `to`, `subject_re`, `subject_fwd`, `subject`, `let_body_html`, `let_body_plain`, `_id`, `reply_to`, `next_id`, `prev_id`, `quote_string`, `resent_comment`, `resent_date`, `resent_from`, `resent_to`, `reply_all_cc`, `reply_all_to`, `hasHtml`, `date_full`, `is_replied`, `is_forwarded`, `is_flagged`, `id`, `is_unreaded`";
    }
}
