package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Date;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Builds the quoted part of a reply: a header line with the date and sender of the original
 * message, then its plain text with every line prefixed by "&gt; ".
 */
public final class ReplyQuoteFormatter {

    private static final String QUOTE_MARK = "> ";

    private ReplyQuoteFormatter() {
    }

    /**
     * @param login the account login; used as the sender when the message names none (own mail).
     */
    public static String format(Context context, MailMessageContent content, String login) {
        StringBuilder quote = new StringBuilder();
        quote.append('\n').append(formatHeader(context, content, login)).append('\n');
        String body = content.getBodyPlain();
        if (body == null) {
            body = "";
        }
        for (String line : body.split("\r?\n", -1)) {
            quote.append(QUOTE_MARK).append(line).append('\n');
        }
        return quote.toString();
    }

    private static String formatHeader(Context context, MailMessageContent content, String login) {
        String from = !TextUtils.isEmpty(content.getFromFull()) ? content.getFromFull() : content.getFrom();
        if (TextUtils.isEmpty(from)) {
            from = login;
        }
        Date date = new Date(content.getFullDate());
        String when = DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
        return when + ", " + from + ":";
    }
}
