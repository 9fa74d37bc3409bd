/*
 * Posts the folder id and the requested name. It returns the "name" field from the answer instead
 * of echoing the requested name back.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Renames a folder on the server; the result is the name the server holds now. A folder the
 * server does not have comes back as ERROR_FOLDER_NOT_EXIST.
 */
@ApiPath(value = {"api", "v1", "folders", "edit"})
@LogConfig(logLevel = Level.D, logTag = "UpdateFolder")
public class UpdateFolder extends ServerCommand<UpdateFolder.Params, String> {

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // getString throws when "name" is missing, which becomes PostExecuteException. The
            // requested name is not used as a fallback.
            return new JSONObject(getBody(response)).getString("name");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final long mFolderId;

        @Param(httpMethod = HttpMethod.POST, paramName = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, long folderId, String name) {
            super(mailboxContext);
            mFolderId = folderId;
            mName = name;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public String getName() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            // A null name matches only a null name, and the folder ids must be equal as well.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId
                    && (mName == null ? ((Params) o).mName == null : mName.equals(((Params) o).mName));
        }

        @Override
        public int hashCode() {
            // The long id is folded to an int the way Long.hashCode does, by XOR-ing its high and
            // low 32 bits; id 5 folds to 5. The name then joins with factor 31.
            return 31 * (31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32))) + (mName == null ? 0 : mName.hashCode());
        }
    }
}
