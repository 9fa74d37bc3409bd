/*
 * Parses one page of a folder's messages and builds a Result from it. Each message gets its header
 * from SearchMailsRequestCommand.parseMessage and is stamped with the login. The folder is built
 * from top-level fields only, with "total" set as its message count. The three-argument Result
 * marks the folder as counters only. Result is generic and also carries the thread pages of
 * LoadThreadsRequest. Params send folder, offset and limit as POST params.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of a folder's messages (offset, limit). The answer holds the messages and the
 * folder with its counters only.
 */
@ApiPath(value = {"api", "v1", "messages"})
@LogConfig(logLevel = Level.D, logTag = "LoadMessagesRequest")
public class LoadMessagesRequest extends ServerCommand<LoadMessagesRequest.Params, LoadMessagesRequest.Result<MailMessage>> {

    public LoadMessagesRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result<MailMessage> onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            JSONArray array = body.optJSONArray("messages");
            List<MailMessage> messages = new ArrayList<>();
            // A missing "messages" array gives an empty page rather than an error.
            for (int i = 0; array != null && i < array.length(); i++) {
                MailMessage message = SearchMailsRequestCommand.parseMessage(array.getJSONObject(i));
                message.setAccountName(getLogin());
                messages.add(message);
            }
            // The folder gets its id from "folder" and its unread count from "unread"; "total" is
            // added on the next line.
            MailBoxFolder folder = Result.folder(body, getLogin());
            folder.setMessagesCount(body.optInt("total"));
            // A missing "last_modified" becomes 0.
            return new Result<>(messages, folder, body.optLong("last_modified"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The page of the folder given by the load params.
     */
    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        private final long mFolderId;
        @Param(httpMethod = HttpMethod.POST, paramName = "offset")
        private final int mOffset;
        @Param(httpMethod = HttpMethod.POST, paramName = "limit")
        private final int mLimit;
        private final RequestInitiator mInitiator;

        /**
         * Copies container id, offset and limit out of the load params once; the Params keep no
         * reference to them.
         */
        public Params(LoadMailsParams<Long> params, RequestInitiator initiator) {
            super(params.getMailboxContext());
            mFolderId = params.getContainerId();
            mOffset = params.getOffset();
            mLimit = params.getLimit();
            mInitiator = initiator;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public RequestInitiator getInitiator() {
            return mInitiator;
        }

        @Override
        public boolean equals(Object o) {
            // The initiator is ignored. Two requests for the same folder page compare equal
            // whatever started them.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId && mOffset == ((Params) o).mOffset
                    && mLimit == ((Params) o).mLimit;
        }

        @Override
        public int hashCode() {
            // Folds each field in with factor 31. For example base hash h, folder 5, offset 20 and
            // limit 10 give 31*(31*(31*h+5)+20)+10. The long folder id is cast to int, keeping its
            // low 32 bits.
            return 31 * (31 * (31 * super.hashCode() + (int) mFolderId) + mOffset) + mLimit;
        }
    }

    /**
     * A page of a folder's list: the items and the folder, which carries only its counters unless
     * the server described it whole.
     */
    public static class Result<T> implements ItemsResponse<T, MailBoxFolder> {

        private final List<T> mItems;
        private final MailBoxFolder mFolder;
        private final long mLastModified;
        /**
         * True when the folder holds only id, account and counters, so its name and other fields
         * must not be taken as real.
         */
        private final boolean mCountersOnly;

        public Result(List<T> items, MailBoxFolder folder, long lastModified) {
            // A page built without the flag is taken as counters only.
            this(items, folder, lastModified, true);
        }

        public Result(List<T> items, MailBoxFolder folder, long lastModified, boolean countersOnly) {
            mItems = items;
            mFolder = folder;
            mLastModified = lastModified;
            mCountersOnly = countersOnly;
        }

        /**
         * Reads the folder id and unread count from the page's top level; fields the server did
         * not send stay at their defaults.
         */
        static MailBoxFolder folder(JSONObject body, String login) {
            MailBoxFolder folder = new MailBoxFolder();
            folder.setId(body.optLong("folder"));
            folder.setAccountName(login);
            folder.setUnreadCount(body.optInt("unread"));
            return folder;
        }

        @Override
        public List<T> getItems() {
            return mItems;
        }

        @Override
        public List<MailBoxFolder> getContainers() {
            // The page always has exactly one folder, in an immutable list.
            return Collections.singletonList(mFolder);
        }

        @Override
        public long getLastModified() {
            return mLastModified;
        }

        @Override
        public boolean isCountersOnly() {
            return mCountersOnly;
        }
    }
}
