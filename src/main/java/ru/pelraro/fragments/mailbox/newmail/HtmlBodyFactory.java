package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Builds the HTML body of a filled mail; the constant's name is stored with the send params so
 * the body can be built again the same way.
 */
public enum HtmlBodyFactory {

    /**
     * A reply to an existing mail: the text, then the original quoted under its date and sender,
     * with the names of its attachments.
     */
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY(HeaderFactory.REPLY);

    private final HeaderFactory mHeaderFactory;

    HtmlBodyFactory(HeaderFactory headerFactory) {
        mHeaderFactory = headerFactory;
    }

    public HeaderFactory getHeaderFactory() {
        return mHeaderFactory;
    }

    public String getBodyHtml(Context context, BodySource body, String login, Locale locale,
                              MailMessageContent content, AttachInfo attachInfo) {
        StringBuilder html = new StringBuilder();
        html.append("<div>").append(toHtml(body.getText())).append("</div>");
        html.append("<blockquote>");
        html.append("<div>").append(TextUtils.htmlEncode(mHeaderFactory.createHeader(content, login, locale))).append("</div>");
        String original = content.getBodyHTML();
        if (TextUtils.isEmpty(original)) {
            original = toHtml(content.getBodyPlain() == null ? "" : content.getBodyPlain());
        }
        html.append(original);
        for (String name : attachInfo.getNames()) {
            html.append("<div>").append(TextUtils.htmlEncode(name)).append("</div>");
        }
        html.append("</blockquote>");
        return html.toString();
    }

    private static String toHtml(String plain) {
        return TextUtils.htmlEncode(plain).replace("\n", "<br>");
    }

    /**
     * The line above the quoted original, and the attachments listed under it.
     */
    public enum HeaderFactory {
        REPLY;

        String createHeader(MailMessageContent content, String login, Locale locale) {
            String from = !TextUtils.isEmpty(content.getFromFull()) ? content.getFromFull() : content.getFrom();
            if (TextUtils.isEmpty(from)) {
                from = login;
            }
            String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
                    .format(new Date(content.getFullDate()));
            return when + ", " + from + ":";
        }

        public List<String> createAttachInfo(Context context, MailMessageContent content) {
            List<String> names = new ArrayList<>();
            Collection<Attach> attachments = content.getAttachList();
            if (attachments != null) {
                for (Attach attach : attachments) {
                    names.add(attach.getFullName());
                }
            }
            return names;
        }
    }

    /**
     * The text the user wrote.
     */
    public static final class BodySource {

        private final String mText;

        private BodySource(String text) {
            mText = text;
        }

        public static BodySource of(String text) {
            return new BodySource(text == null ? "" : text);
        }

        public String getText() {
            return mText;
        }
    }

    /**
     * Names of the original's attachments.
     */
    public static final class AttachInfo {

        private final List<String> mNames;

        private AttachInfo(List<String> names) {
            mNames = names;
        }

        public static AttachInfo of(List<String> names) {
            return new AttachInfo(new ArrayList<>(names));
        }

        public List<String> getNames() {
            return mNames;
        }
    }
}
