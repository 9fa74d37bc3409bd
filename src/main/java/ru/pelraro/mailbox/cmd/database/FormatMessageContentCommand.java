/*
 * Turns the message bodies into one HTML document and saves it. onExecute first loads the bodies
 * from the content table when both are null. It then calls the static format, writes the result
 * into the formatted-body column of the row matching the content id and account, and returns the
 * updated content. Any SQLException from reading or writing turns the answer into ERROR, carrying
 * the same content object.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Builds the formatted HTML body of a message from its HTML body (or, without one, from its plain
 * text), stores it with the content row of the account and answers OK with the content. The
 * bodies are read from the database when the content was loaded without them.
 */
@LogConfig(logLevel = Level.D, logTag = "FormatMessageContentCommand")
public class FormatMessageContentCommand extends Command<MailMessageContent, CommandStatus<MailMessageContent>> {

    private static final Log LOG = Log.getLog(FormatMessageContentCommand.class);
    /**
     * Matches an opening html tag followed by whitespace or '>', in any case, anywhere in the
     * text: "<HTML lang=en>" matches, "<htmlx>" does not.
     */
    private static final Pattern HTML_ROOT = Pattern.compile("<html[\\s>]", Pattern.CASE_INSENSITIVE);

    private final Context mContext;
    private final String mAccount;

    public FormatMessageContentCommand(Context context, MailMessageContent content, String account) {
        super(content);
        // Keeping the application context means the command does not hold on to the caller's
        // shorter-lived context while it waits to run.
        mContext = context.getApplicationContext();
        mAccount = account;
    }

    @Override
    protected CommandStatus<MailMessageContent> onExecute(CommandExecutors executors) {
        MailMessageContent content = getParams();
        try {
            Dao<MailMessageContent, Integer> dao = MailContentProvider.getDao(mContext, MailMessageContent.class);
            // The read happens only when both bodies are null. An empty string counts as loaded
            // and skips it.
            if (content.getBodyHTML() == null && content.getBodyPlain() == null) {
                readBodies(dao, content);
            }
            String formatted = format(content.getBodyHTML(), content.getBodyPlain());
            // The formatted body is set on the object before the update, so it stays set even if
            // the update then fails.
            content.setFormattedBody(formatted);
            UpdateBuilder<MailMessageContent, Integer> update = dao.updateBuilder();
            // SelectArg binds the document as a statement argument, so its quotes and markup need
            // no escaping.
            update.updateColumnValue(MailMessageContent.COL_NAME_FORMATTED_BODY, new SelectArg(formatted));
            // If no row matches the id and account, the update changes nothing and the answer is
            // still OK.
            update.where().eq(MailMessageContent.COL_NAME_ID, content.getId())
                    .and().eq(MailMessageContent.COL_NAME_ACCOUNT, mAccount);
            update.update();
            return new CommandStatus.OK<>(content);
        } catch (SQLException e) {
            LOG.e("cannot store the formatted body", e);
            return new CommandStatus.ERROR<>(content);
        }
    }

    private void readBodies(Dao<MailMessageContent, Integer> dao, MailMessageContent content) throws SQLException {
        Where<MailMessageContent, Integer> where = dao.queryBuilder().where();
        where.eq(MailMessageContent.COL_NAME_ID, content.getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, mAccount);
        // Asks for the HTML and plain-text content, restricted by the id and account where clause
        // built above.
        MailMessageContent stored = new ContentQuery<>(dao, MailMessageContent.TABLE_NAME,
                Arrays.asList(SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT),
                Collections.singletonList(MailMessageContent.COL_NAME_GENERATED_ID), where).execute();
        // With no stored row both bodies stay null, and format then yields an empty document.
        if (stored != null) {
            content.setBodyHTML(stored.getBodyHTML());
            content.setBodyPlain(stored.getBodyPlain());
        }
    }

    /**
     * A whole HTML document is kept as it is; an HTML fragment or the escaped plain text (line
     * breaks kept) is put into a document that fits the screen width.
     */
    static String format(String html, String plain) {
        String body;
        if (!TextUtils.isEmpty(html)) {
            if (HTML_ROOT.matcher(html).find()) {
                return html;
            }
            body = html;
        } else if (!TextUtils.isEmpty(plain)) {
            // Plain text is HTML-escaped, then CRLF and LF both become <br>. For example,
            // "a<b\r\nc" becomes "a&lt;b<br>c".
            body = TextUtils.htmlEncode(plain).replace("\r\n", "\n").replace("\n", "<br>");
        } else {
            body = "";
        }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("DATABASE");
    }
}
