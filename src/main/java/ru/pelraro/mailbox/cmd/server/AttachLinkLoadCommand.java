/*
 * Posts the link group, sender and message id to the attach_links path. It rebuilds an AttachLink
 * for each entry of the answer's "links" array, keeping the server's order. Params equality uses
 * only the context, group and message, so two requests that differ just in sender count as the
 * same.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads anew the files a message shares as links (their download links expire): the result is
 * the links of the message's link group, as the server has them now.
 */
@ApiPath(value = {"api", "v1", "messages", "attach_links"})
@LogConfig(logLevel = Level.D, logTag = "AttachLinkLoadCommand")
public class AttachLinkLoadCommand extends ServerCommand<AttachLinkLoadCommand.Params, List<AttachLink>> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected List<AttachLink> onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A missing "links" array yields an empty list, not an error.
            JSONArray array = new JSONObject(getBody(response)).optJSONArray("links");
            List<AttachLink> links = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                AttachLink link = new AttachLink();
                // Name and type fall back to optString's empty text and size to optLong's 0 when
                // absent. "url" is required: an entry without it fails the whole parse with a
                // PostExecuteException.
                link.setFullName(json.optString("name"));
                link.setContentType(json.optString("content_type"));
                link.setFileSizeInBytes(json.optLong("size"));
                link.setDownloadLink(json.getString("url"));
                links.add(link);
            }
            return links;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "group")
        private final String mGroupId;
        @Param(httpMethod = HttpMethod.POST, paramName = "from")
        private final String mFrom;
        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final String mMessageId;

        public Params(MailboxContext mailboxContext, String groupId, String from, String messageId) {
            super(mailboxContext);
            mGroupId = groupId;
            mFrom = from;
            mMessageId = messageId;
        }

        public String getMessageId() {
            return mMessageId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && java.util.Objects.equals(mGroupId, ((Params) o).mGroupId)
                    && java.util.Objects.equals(mMessageId, ((Params) o).mMessageId);
        }

        @Override
        public int hashCode() {
            // Hashes only the message id besides the base. Params that are equal by group and
            // message therefore always hash alike, and different groups for one message merely
            // collide.
            return 31 * super.hashCode() + java.util.Objects.hashCode(mMessageId);
        }
    }
}
