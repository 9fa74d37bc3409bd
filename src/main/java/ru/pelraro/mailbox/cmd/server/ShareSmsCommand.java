/*
 * Posts every phone number of the given contacts as the collection "phones" together with
 * "msg_type", then reads the count "sent" from the envelope's body. Params flatten the contacts'
 * phone lists into one list at construction.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the server to send an invitation of the given message type to the contacts' phone numbers, by SMS; the result is how
 * many invitations were sent.
 */
@ApiPath(value = {"api", "v1", "user", "share", "sms"})
@LogConfig(logLevel = Level.D, logTag = "ShareSmsCommand")
public class ShareSmsCommand extends ServerCommand<ShareSmsCommand.Params, Integer> {

    public ShareSmsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A missing or unreadable "sent" gives 0. A body that is not a JSON object becomes a
            // PostExecuteException.
            return new JSONObject(getBody(response)).optInt("sent", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "phones", type = Param.Type.COLLECTION)
        private final List<String> mRecipients;
        @Param(httpMethod = HttpMethod.POST, paramName = "msg_type")
        private final String mMsgType;

        public Params(MailboxContext mailboxContext, List<Contact> contacts, String msgType) {
            super(mailboxContext);
            // For example, contacts with phones [p1, p2], with a null phone list, and with [p3]
            // give [p1, p2, p3]. A contact whose phone list is null adds nothing, and numbers are
            // not deduplicated.
            mRecipients = new ArrayList<>();
            for (Contact contact : contacts) {
                if (contact.getPhones() != null) {
                    for (Phone phone : contact.getPhones()) {
                        mRecipients.add(phone.getNumber());
                    }
                }
            }
            mMsgType = msgType;
        }
    }
}
