/*
 * Builds the request that marks all messages of one folder at once and reads back how many of them
 * the server changed. Params holds the folder, the mark time and one MarkSyncOperation. The
 * request reads the @Param fields, and for the unread and flagged fields it calls the named
 * getters, which turn the operation into "1", "0" or null. onPostExecuteRequest then parses the
 * response body as a JSON object.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MarkSyncOperation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Marks every message of a folder on the server (read/unread or flagged/unflagged); the result is
 * the number of messages the server changed.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "mark_all"})
@LogConfig(logLevel = Level.D, logTag = "MarkAllMessage")
public class MarkAllMessageCommand extends ServerCommand<MarkAllMessageCommand.Params, Integer> {

    public MarkAllMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A JSON body without a "changed" key gives 0. A body that is not a JSON object ends
            // in PostExecuteException, so the caller gets no count.
            return new JSONObject(getBody(response)).optInt("changed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        /**
         * The folder id is sent as given; no range check is made here.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        private final long mFolderId;
        /**
         * The local time of the mark: the server leaves messages that came later as they are.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "time")
        private final long mMarkTime;
        /**
         * The field itself stays null and its value comes from getUnread. getUnread and getFlagged
         * each answer only for their own two operations, so for any one operation at most one of
         * unread and flagged carries a value.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "unread", useGetter = true, getter = "getUnread")
        private final String mUnread = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "flagged", useGetter = true, getter = "getFlagged")
        private final String mFlagged = null;

        private final MarkSyncOperation mOperation;

        public Params(MailboxContext mailboxContext, long folderId, long markTime, MarkSyncOperation operation) {
            super(mailboxContext);
            mFolderId = folderId;
            mMarkTime = markTime;
            mOperation = operation;
        }

        public static Params markSyncOperation(MailboxContext mailboxContext, long folderId, long markTime,
                                               MarkSyncOperation operation) {
            return new Params(mailboxContext, folderId, markTime, operation);
        }

        public long getFolderId() {
            return mFolderId;
        }

        public MarkSyncOperation getOperation() {
            return mOperation;
        }

        /**
         * "1"/"0" for a read-state operation, else nothing (left out of the request).
         */
        String getUnread() {
            // Worked case: SET_FLAG gives null here and "1" from getFlagged, so the request asks
            // only for flagged=1. Any operation outside the four named cases gives null from both
            // getters.
            switch (mOperation) {
                case SET_UNREAD:
                    return "1";
                case UNSET_UNREAD:
                    return "0";
                default:
                    return null;
            }
        }

        String getFlagged() {
            switch (mOperation) {
                case SET_FLAG:
                    return "1";
                case UNSET_FLAG:
                    return "0";
                default:
                    return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // mOperation is compared with == because switch cases on its bare constant names show
            // it is an enum, and enum constants are compared by identity.
            return mFolderId == that.mFolderId && mMarkTime == that.mMarkTime && mOperation == that.mOperation;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit id into 32 bits the same way Long.hashCode does, so params that are
            // equal also hash equally.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + (int) (mMarkTime ^ (mMarkTime >>> 32));
            // A null operation hashes as 0, so hashCode does not throw on it.
            return 31 * result + (mOperation == null ? 0 : mOperation.hashCode());
        }
    }
}
