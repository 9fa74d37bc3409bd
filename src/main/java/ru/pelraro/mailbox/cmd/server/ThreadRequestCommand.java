/*
 * Posts a thread id with an offset and a page limit, then turns the JSON answer into one page.
 * Each entry of "messages" is parsed by the search command's parser and stamped with this
 * command's login. The "thread" object is parsed by the threads loader. When present, "total"
 * replaces the thread's message count, and "last_modified" travels in the Result next to the items
 * and their single container.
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
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of a thread's messages (offset, page limit); the thread comes with its view in
 * the folder of its first message.
 */
@ApiPath(value = {"api", "v1", "threads", "thread"})
@LogConfig(logLevel = Level.D, logTag = "ThreadRequestCommand")
public class ThreadRequestCommand extends ServerCommand<ThreadRequestCommand.Params, ThreadRequestCommand.Result> {

    public ThreadRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            JSONArray array = body.optJSONArray("messages");
            List<MailMessage> messages = new ArrayList<>();
            // A missing "messages" array gives an empty page rather than an error. The null check
            // sits in the loop condition, so no separate branch is needed.
            for (int i = 0; array != null && i < array.length(); i++) {
                MailMessage message = SearchMailsRequestCommand.parseMessage(array.getJSONObject(i));
                // Each message is tagged with the login this command runs for, so the page belongs
                // to the account that asked for it.
                message.setAccountName(getLogin());
                messages.add(message);
            }
            // "thread" is required: getJSONObject throws when it is absent, and that becomes
            // PostExecuteException, so the whole page fails, messages included.
            MailThread thread = LoadThreadsRequest.parseThread(body.getJSONObject("thread"), getLogin());
            // Example: a thread parsed with a count of 12 and a body holding "total": 15 ends with
            // 15. Without "total" it keeps 12.
            thread.setMessagesCount(body.optInt("total", thread.getMessagesCount()));
            // optLong gives 0 when "last_modified" is absent.
            return new Result(messages, thread, body.optLong("last_modified"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final String mThreadId;
        @Param(httpMethod = HttpMethod.POST, paramName = "offset")
        private final int mOffset;
        @Param(httpMethod = HttpMethod.POST, paramName = "limit")
        private final int mLimit;
        /**
         * The initiator is neither sent nor part of equals or hashCode, so two requests that
         * differ only in initiator compare equal.
         */
        private final RequestInitiator mInitiator;

        /**
         * The offset comes from the load params, while the limit is passed separately, so the page
         * size is chosen by the caller, not by the load params.
         */
        public Params(LoadMailsParams<String> params, int pageLimit, RequestInitiator initiator) {
            super(params.getMailboxContext());
            mThreadId = params.getContainerId();
            mOffset = params.getOffset();
            mLimit = pageLimit;
            mInitiator = initiator;
        }

        public String getThreadId() {
            return mThreadId;
        }

        public RequestInitiator getInitiator() {
            return mInitiator;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mThreadId.equals(((Params) o).mThreadId) && mOffset == ((Params) o).mOffset
                    && mLimit == ((Params) o).mLimit;
        }

        @Override
        public int hashCode() {
            // Fields are combined in the same order equals compares them. mThreadId must be
            // non-null, or both equals and hashCode throw NullPointerException.
            return 31 * (31 * (31 * super.hashCode() + mThreadId.hashCode()) + mOffset) + mLimit;
        }
    }

    /**
     * A page of a thread: its messages and the thread with its full data.
     */
    public static class Result implements ItemsResponse<MailMessage, MailThread> {

        private final List<MailMessage> mItems;
        private final MailThread mThread;
        private final long mLastModified;

        public Result(List<MailMessage> items, MailThread thread, long lastModified) {
            mItems = items;
            mThread = thread;
            mLastModified = lastModified;
        }

        @Override
        public List<MailMessage> getItems() {
            return mItems;
        }

        @Override
        public List<MailThread> getContainers() {
            // There is always exactly one container, the thread of this page, wrapped in a new
            // immutable single-element list on each call.
            return Collections.singletonList(mThread);
        }

        @Override
        public long getLastModified() {
            return mLastModified;
        }

        @Override
        public boolean isCountersOnly() {
            // A thread page carries full messages, so it is never a counters-only response.
            return false;
        }
    }
}
