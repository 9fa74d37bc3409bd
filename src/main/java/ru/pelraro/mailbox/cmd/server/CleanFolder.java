/*
 * Posts a folder id and returns the "removed" count from the reply body. The id travels as the
 * POST parameter "id" through its @Param annotation.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Empties a folder on the server (its messages go to the trash); the result is how many were
 * removed. A folder the server does not have comes back as ERROR_FOLDER_NOT_EXIST.
 */
@ApiPath(value = {"api", "v1", "folders", "clear"})
@LogConfig(logLevel = Level.D, logTag = "CleanFolder")
public class CleanFolder extends ServerCommand<CleanFolder.Params, Integer> {

    public CleanFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // optInt falls back to 0 when "removed" is absent or not numeric, so only a body that
            // is not a JSON object fails here.
            return new JSONObject(getBody(response)).optInt("removed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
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
            // Equal only when the parent parts match and the folder ids are the same.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by xor-ing its high and low halves; e.g. id 5 has a
            // zero high half and folds to 5, which is added to 31 times the parent hash.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
