/*
 * Sends the filter's target folder, read flag and sender list as POST params to the filter-add
 * path, and turns the answer into the new filter's id. A successful body must carry "id". A
 * bad-request answer goes through a custom delegate that passes the server's error name on as an
 * ERROR status, so callers can tell "over_limit" apart from other refusals.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Adds a filter that moves mail from the given senders to a folder, optionally marking it read;
 * the result is the new filter's id. A refusal is an ERROR carrying the server's error name
 * ("over_limit" when the account has as many filters as it may).
 */
@ApiPath(value = {"api", "v1", "filters", "add"})
@LogConfig(logLevel = Level.D, logTag = "AddFilterCommand")
public class AddFilterCommand extends ServerCommand<AddFilterCommand.Params, AddFilterCommand.Result> {

    public AddFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // The body must hold a string "id". A missing key or a non-JSON body raises
            // JSONException, which becomes a PostExecuteException, not a result with a null id.
            return new Result(new JSONObject(getBody(response)).getString("id"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected NetworkCommand<Params, Result>.ResponseDelegate getCustomDelegate() {
        return new ResponseHandler() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject content) {
                // The error name sits under "body". With no body object the ERROR carries an empty
                // name, and a body without "error" also gives optString's empty default.
                JSONObject body = content.optJSONObject("body");
                return new CommandStatus.ERROR<>(body == null ? "" : body.optString("error"));
            }
        };
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        private final long mFolderId;
        @Param(httpMethod = HttpMethod.POST, paramName = "mark_read", useGetter = true, getter = "getMarkRead")
        private final boolean mMarkRead;
        /**
         * Sent as a collection param, so each sender in the list goes out as a "from" value.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "from", type = Param.Type.COLLECTION)
        private final List<String> mFroms;

        public Params(MailboxContext mailboxContext, FilterParameters parameters) {
            super(mailboxContext);
            mFolderId = parameters.getMoveFolderId();
            mMarkRead = parameters.isMarkAsRead();
            mFroms = parameters.getFroms();
        }

        /**
         * The mark_read param is read through this getter, so the server gets "1" or "0" (true
         * gives "1"), not the boolean's text.
         */
        String getMarkRead() {
            return mMarkRead ? "1" : "0";
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mFolderId == ((Params) o).mFolderId && mMarkRead == ((Params) o).mMarkRead
                    && java.util.Objects.equals(mFroms, ((Params) o).mFroms);
        }

        @Override
        public int hashCode() {
            // Leaves mMarkRead out of the hash, which is allowed because params that are equal
            // still hash alike. The (int) cast keeps only the low 32 bits of the folder id, so
            // 4294967297 hashes like 1.
            return 31 * (31 * super.hashCode() + (int) mFolderId) + java.util.Objects.hashCode(mFroms);
        }
    }

    /**
     * The id the server gave the filter.
     */
    public static class Result {
        private final String mFilterId;

        public Result(String filterId) {
            mFilterId = filterId;
        }

        public String getFilterId() {
            return mFilterId;
        }
    }
}
