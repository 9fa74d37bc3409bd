/*
 * Posts one folder id as the field "ids" of api/v1/folders/remove and answers with the length of
 * the "removed" array, or 0 when that is absent or not an array. JSON that does not parse fails
 * the command with PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes a user folder on the server; its messages go to the trash. The result is the number of
 * folders removed. A folder the server does not have comes back as ERROR_FOLDER_NOT_EXIST.
 */
@ApiPath(value = {"api", "v1", "folders", "remove"})
@LogConfig(logLevel = Level.D, logTag = "DeleteFolder")
public class DeleteFolder extends ServerCommand<DeleteFolder.Params, Integer> {

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONArray removed = new JSONObject(getBody(response)).optJSONArray("removed");
            return removed == null ? 0 : removed.length();
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        /**
         * The id is a primitive, so its boxed value is never null and the field is always sent, 0
         * included.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "ids")
        private final long mFolderId;

        public Params(MailboxContext mailboxContext, long folderId) {
            super(mailboxContext);
            mFolderId = folderId;
        }

        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            // Mixes the same way as Long.hashCode, by XORing the high word into the low one. For
            // example, id 4294967297 (2^32 + 1) has low word 1 and high word 1, which gives 0
            // before the base hash is folded in.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
