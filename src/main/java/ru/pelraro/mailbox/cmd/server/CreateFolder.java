/*
 * Sends the folder name as the POST field "name" of api/v1/folders/add and reads the new id from
 * the JSON body. A body that does not parse becomes a PostExecuteException rather than a result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Creates a folder on the server; the result is the id the server gave it. A name already taken
 * is a bad request.
 */
@ApiPath(value = {"api", "v1", "folders", "add"})
@LogConfig(logLevel = Level.D, logTag = "CreateFolder")
public class CreateFolder extends ServerCommand<CreateFolder.Params, Long> {

    public CreateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Long onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A body without an "id" that can be read as a long throws JSONException here, so the
            // command fails instead of returning an id.
            return new JSONObject(getBody(response)).getLong("id");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, String name) {
            super(mailboxContext);
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when the base params match and the names match, with a null name equal to
            // a null name.
            return super.equals(o) && java.util.Objects.equals(mName, ((Params) o).mName);
        }

        @Override
        public int hashCode() {
            // Folds the name into the base hash; a null name adds 0, so equal params always hash
            // alike.
            return 31 * super.hashCode() + java.util.Objects.hashCode(mName);
        }
    }
}
