/*
 * Describes a move of all messages in one folder to another folder and reads back the moved count.
 * Params is built with the source and target folders. It can then be narrowed with chained calls:
 * withMoveTime, withFromList and newslettersOnly each set one optional field and return the same
 * params object. Optional fields that are never set stay null. onPostExecuteRequest parses the
 * JSON answer as the mark commands do.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves every message of a folder to another folder on the server, optionally only the messages
 * of given senders (and only newsletters). The result is the number of messages the server moved.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "move_all"})
@LogConfig(logLevel = Level.D, logTag = "MoveAllMessage")
public class MoveAllMessageCommand extends ServerCommand<MoveAllMessageCommand.Params, Integer> {

    public MoveAllMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A JSON answer without "changed" gives 0; a body that is not JSON throws
            // PostExecuteException.
            return new JSONObject(getBody(response)).optInt("changed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "folder_from")
        private final long mFolderIdFrom;
        @Param(httpMethod = HttpMethod.POST, paramName = "folder_to")
        private final long mFolderIdTo;
        /**
         * The local time of the move, or null: the server leaves messages that came later where
         * they are.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "time")
        private Long mMoveTime;
        @Param(httpMethod = HttpMethod.POST, paramName = "senders", type = Param.Type.COLLECTION)
        private List<String> mFromList;
        @Param(httpMethod = HttpMethod.POST, paramName = "newsletters_only")
        private Boolean mNewslettersOnly;

        public Params(MailboxContext mailboxContext, long folderIdFrom, long folderIdTo) {
            super(mailboxContext);
            mFolderIdFrom = folderIdFrom;
            mFolderIdTo = folderIdTo;
        }

        /**
         * The long is autoboxed into mMoveTime. Calling this method again replaces the earlier
         * time.
         */
        public Params withMoveTime(long moveTime) {
            mMoveTime = moveTime;
            return this;
        }

        public Params withFromList(List<String> senders) {
            // Copies the senders, so later changes to the caller's list do not reach the request.
            // A null list throws NullPointerException from the ArrayList constructor.
            mFromList = new ArrayList<>(senders);
            return this;
        }

        public Params newslettersOnly() {
            // TRUE is the only value this field is ever set to, so the request can carry
            // newsletters_only=true or nothing at all.
            mNewslettersOnly = Boolean.TRUE;
            return this;
        }

        public long getFolderIdFrom() {
            return mFolderIdFrom;
        }

        public long getFolderIdTo() {
            return mFolderIdTo;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // The optional fields are compared null-safely: two params that never got a move time
            // are equal on that field.
            return mFolderIdFrom == that.mFolderIdFrom && mFolderIdTo == that.mFolderIdTo
                    && (mMoveTime == null ? that.mMoveTime == null : mMoveTime.equals(that.mMoveTime))
                    && (mFromList == null ? that.mFromList == null : mFromList.equals(that.mFromList))
                    && (mNewslettersOnly == null ? that.mNewslettersOnly == null : mNewslettersOnly.equals(that.mNewslettersOnly));
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) (mFolderIdFrom ^ (mFolderIdFrom >>> 32));
            result = 31 * result + (int) (mFolderIdTo ^ (mFolderIdTo >>> 32));
            result = 31 * result + (mMoveTime == null ? 0 : mMoveTime.hashCode());
            return 31 * result + (mFromList == null ? 0 : mFromList.hashCode());
        }
    }
}
