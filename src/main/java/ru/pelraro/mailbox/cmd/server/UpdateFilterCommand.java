/*
 * Posts the filter id together with the folder, mark_read and sender list. Those three are read
 * through package-private getters from the FilterParameters when the request is built. The fields
 * initialised to null only carry the annotations. The answer's "id" is wrapped in the same Result
 * type AddFilterCommand returns, so callers can treat an edit like an add.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Changes an existing mail filter on the server: its senders, target folder and read mark. The
 * result names the filter as an added one does.
 */
@ApiPath(value = {"api", "v1", "filters", "edit"})
@LogConfig(logLevel = Level.D, logTag = "UpdateFilter")
public class UpdateFilterCommand extends ServerCommand<UpdateFilterCommand.Params, AddFilterCommand.Result> {

    public UpdateFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AddFilterCommand.Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // get("id") throws when "id" is missing, which becomes PostExecuteException.
            // String.valueOf turns a numeric and a string id into the same text, e.g. 42 becomes
            // "42".
            return new AddFilterCommand.Result(String.valueOf(new JSONObject(getBody(response)).get("id")));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        private final FilterParameters mParameters;

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final String mFilterId;
        @Param(httpMethod = HttpMethod.POST, paramName = "folder", useGetter = true, getter = "getFolderId")
        private final Long mFolderId = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "mark_read", useGetter = true, getter = "getMarkRead")
        private final Boolean mMarkRead = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "from", type = Param.Type.COLLECTION, useGetter = true, getter = "getFroms")
        private final List<String> mFroms = null;

        public Params(MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
            super(mailboxContext);
            mParameters = parameters;
            mFilterId = filterId;
        }

        public FilterParameters getParameters() {
            return mParameters;
        }

        public String getFilterId() {
            return mFilterId;
        }

        /**
         * The three getters require mParameters to be non-null, and they pass on whatever
         * FilterParameters returns, nulls included.
         */
        Long getFolderId() {
            return mParameters.getMoveFolderId();
        }

        Boolean getMarkRead() {
            return mParameters.isMarkAsRead();
        }

        List<String> getFroms() {
            return mParameters.getFroms();
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // FilterParameters are compared by their string form, so two objects are equal here
            // exactly when their toString output matches; a null compares as "null".
            return (mFilterId == null ? that.mFilterId == null : mFilterId.equals(that.mFilterId))
                    && String.valueOf(mParameters).equals(String.valueOf(that.mParameters));
        }

        @Override
        public int hashCode() {
            // Only the id feeds the hash. Params that are equal always have equal ids, so their
            // hashes agree.
            return 31 * super.hashCode() + (mFilterId == null ? 0 : mFilterId.hashCode());
        }
    }
}
