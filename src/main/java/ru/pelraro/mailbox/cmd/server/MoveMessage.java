/*
 * Sends one move of a set of message ids to a target folder and reads back how many messages the
 * server moved. Params carries the folder and the id array as POST params, and
 * onPostExecuteRequest parses the JSON answer.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves messages to a folder on the server; folder -1 deletes them for good. The result is the
 * number of messages the server moved.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "move"})
@LogConfig(logLevel = Level.D, logTag = "MoveMessage")
public class MoveMessage extends ServerCommand<MoveMessage.Params, Integer> {

    public MoveMessage(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A JSON answer without "changed" gives 0.
            return new JSONObject(getBody(response)).optInt("changed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        final long mFolderIdTo;

        @Param(httpMethod = HttpMethod.POST, paramName = "ids", type = Param.Type.COLLECTION)
        final String[] mIdsToMove;

        /**
         * The array is kept as given, and getIdsToMove returns it as it is. Writes to that array
         * by either side therefore change the ids this request sends.
         */
        public Params(MailboxContext mailboxContext, long folderIdTo, String[] idsToMove) {
            super(mailboxContext);
            mFolderIdTo = folderIdTo;
            mIdsToMove = idsToMove;
        }

        public long getFolderIdTo() {
            return mFolderIdTo;
        }

        public String[] getIdsToMove() {
            return mIdsToMove;
        }

        @Override
        public boolean equals(Object o) {
            // Arrays.equals compares the ids element by element and in order; plain equals on
            // arrays would compare only identity.
            return super.equals(o) && mFolderIdTo == ((Params) o).mFolderIdTo && Arrays.equals(mIdsToMove, ((Params) o).mIdsToMove);
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode matches Arrays.equals, so params that are equal by content also hash
            // alike.
            return 31 * (31 * super.hashCode() + (int) (mFolderIdTo ^ (mFolderIdTo >>> 32))) + Arrays.hashCode(mIdsToMove);
        }
    }
}
