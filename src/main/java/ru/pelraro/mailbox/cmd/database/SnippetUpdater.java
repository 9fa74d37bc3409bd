package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.AppComponents;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Once a message body is loaded, makes the message's list snippet from it (the plain text, else
 * the HTML without tags) and stores it when it differs from the one the list request gave.
 */
public class SnippetUpdater {

    private final Dao<MailMessage, Integer> mDao;
    private final MailMessageContent mContent;
    private final AppComponents.SnippetFormatter mFormatter;

    public SnippetUpdater(Dao<MailMessage, Integer> dao, MailMessageContent content, AppComponents.SnippetFormatter formatter) {
        mDao = dao;
        mContent = content;
        mFormatter = formatter;
    }

    /**
     * Returns whether the stored snippet changed.
     */
    public boolean update(MailMessage message) throws SQLException {
        String text = mContent.getBodyPlain();
        if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(mContent.getBodyHTML())) {
            text = stripHtml(mContent.getBodyHTML());
        }
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String snippet = mFormatter.format(text);
        if (snippet.isEmpty() || snippet.equals(message.getSnippet())) {
            return false;
        }
        message.setSnippet(snippet);
        mDao.update(message);
        return true;
    }

    static String stripHtml(String html) {
        return html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }
}
