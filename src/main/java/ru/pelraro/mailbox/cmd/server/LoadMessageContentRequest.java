/*
 * Turns the server's answer for one message into a MailMessageContent: header fields come from
 * SearchMailsRequestCommand.parseMessage, the cc, bcc and reply-to lists become one display string
 * each, the date goes from seconds to milliseconds, and attachments become Attach items stamped
 * with the login. A custom response handler takes the status the base handler picks and changes it
 * in two cases. On an error, a missing message becomes NO_MSG. On an OK, a message with neither
 * body becomes NO_BODY. Params send the message id as the POST "id".
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one message with its body. A message the server does not have ends as NO_MSG (for its id
 * and account), one whose body is empty as NO_BODY.
 */
@ApiPath(value = {"api", "v1", "messages", "message"})
@LogConfig(logLevel = Level.D, logTag = "LoadMessageContentRequest")
public class LoadMessageContentRequest extends ServerCommand<LoadMessageContentRequest.Params, MailMessageContent> {

    public LoadMessageContentRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected MailMessageContent onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A body that is not a JSON object throws JSONException, which is wrapped as a
            // PostExecuteException below, as is any other parse failure here.
            JSONObject body = new JSONObject(getBody(response));
            MailMessage header = SearchMailsRequestCommand.parseMessage(body);
            MailMessageContent content = new MailMessageContent();
            content.setId(header.getId());
            content.setAccount(getLogin());
            content.setFrom(header.getFrom());
            // The full and short sender both take the same value from the parsed header.
            content.setFromFull(header.getFrom());
            content.setTo(header.getTo());
            // A missing list gives an empty string, since the loop in addresses never runs and
            // joining an empty list yields "".
            content.setCC(addresses(body.optJSONArray("cc")));
            content.setBcc(addresses(body.optJSONArray("bcc")));
            content.setReplyTo(addresses(body.optJSONArray("reply_to")));
            content.setSubject(header.getSubject());
            // The server sends seconds: 1500 becomes 1,500,000 ms; a missing date becomes 0.
            content.setFullDate(TimeUnit.SECONDS.toMillis(body.optLong("date")));
            content.setUnread(header.isUnread());
            content.setFlagged(header.isFlagged());
            // optString gives "" for a missing body, so a message with neither "html" nor "text"
            // reaches the NO_BODY check with both empty.
            content.setBodyHTML(body.optString("html"));
            content.setBodyPlain(body.optString("text"));
            content.setCategoriesMeta(body.optString("categories"));
            // A bill the message carries (a receipt or an abandoned cart), kept as the text MetaMailRuBillParser reads.
            JSONObject bill = body.optJSONObject("mailru_bill");
            // Null when the key is absent or its value is not an object.
            content.setMailRuBillMeta(bill == null ? null : bill.toString());
            content.setAttachList(attaches(body.optJSONArray("attachments")));
            return content;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    private List<Attach> attaches(JSONArray array) throws JSONException {
        List<Attach> attaches = new ArrayList<>();
        // A null array leaves the list empty; getJSONObject throws if an element is not an object.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Attach attach = new Attach();
            // The id is required, unlike the other fields: an attachment without one fails the
            // whole message with a JSONException.
            attach.setId(json.getString("id"));
            attach.setAccount(getLogin());
            attach.setFullName(json.optString("name"));
            attach.setFileSizeInBytes(json.optLong("size"));
            attach.setContentType(json.optString("content_type"));
            // The fallback is null rather than "", so a missing link stays null.
            attach.setDownloadLink(json.optString("download_link", null));
            attach.setShowThumbnail(json.optBoolean("show_thumbnail"));
            attaches.add(attach);
        }
        return attaches;
    }

    // Each entry is its email alone when the name is empty, else the name in quotes before the
    // email in angle brackets; entries are joined with ", ". For example
    // {"name":"Ann","email":"a@x"} and {"email":"b@y"} give "\"Ann\" <a@x>, b@y".
    private static String addresses(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject address = array.getJSONObject(i);
            String name = address.optString("name");
            list.add(name.isEmpty() ? address.optString("email") : "\"" + name + "\" <" + address.optString("email") + ">");
        }
        return TextUtils.join(", ", list);
    }

    @Override
    protected NetworkCommand<Params, MailMessageContent>.ResponseDelegate getCustomDelegate() {
        return new ResponseHandler() {
            @Override
            protected CommandStatus<?> onError(NetworkResponse response) {
                // Starts from the base mapping and replaces only MESSAGE_NOT_EXIST; every other
                // error passes through.
                CommandStatus<?> status = super.onError(response);
                if (status instanceof MailCommandStatus.MESSAGE_NOT_EXIST) {
                    // The status carries the requested id and the command's login, not anything
                    // read from the response.
                    return new MailCommandStatus.NO_MSG(new CommandParams<>(getParams().getMessageId(), getLogin()));
                }
                return status;
            }

            @Override
            protected CommandStatus<?> onResponseOk(NetworkResponse response) {
                CommandStatus<?> status = super.onResponseOk(response);
                // Only OK is checked; its data is cast to MailMessageContent, the command's result
                // type.
                if (status instanceof CommandStatus.OK) {
                    MailMessageContent content = (MailMessageContent) status.getData();
                    // Either body non-empty keeps the OK.
                    if (TextUtils.isEmpty(content.getBodyHTML()) && TextUtils.isEmpty(content.getBodyPlain())) {
                        return new MailCommandStatus.NO_BODY<>(content);
                    }
                }
                return status;
            }
        };
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final String mMessageId;
        /**
         * The initiator is not sent and takes no part in equality.
         */
        private final RequestInitiator mInitiator;

        public Params(MailboxContext mailboxContext, String messageId, RequestInitiator initiator) {
            super(mailboxContext);
            mMessageId = messageId;
            mInitiator = initiator;
        }

        public String getMessageId() {
            return mMessageId;
        }

        public RequestInitiator getInitiator() {
            return mInitiator;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is the base params plus the message id. Two loads of one message that
            // differ only in initiator compare equal.
            return super.equals(o) && java.util.Objects.equals(mMessageId, ((Params) o).mMessageId);
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals, so equal params hash alike.
            return 31 * super.hashCode() + java.util.Objects.hashCode(mMessageId);
        }
    }
}
