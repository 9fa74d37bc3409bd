/*
 * Requests the smart messages page with the load params and initiator, then parses each entry of
 * the answer's "folders" array into one folder's page of folder info, messages, threads and flags.
 * Result collects these pages by folder id. It also flattens them into one item list, one folder
 * list and the newest modification time, so it can serve as a list response. The item class given
 * at construction decides which of messages and threads enter the flat list, while each per-folder
 * page keeps both.
 */
package ru.pelraro.mailbox.cmd.server;

import android.annotation.SuppressLint;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The smart load of the api/v1 transport: one page of a folder as messages and as threads at once,
 * with the server's threads option, so the list can be shown either way without another request.
 */
@ApiPath(value = {"api", "v1", "messages", "smart"})
@LogConfig(logLevel = Level.D, logTag = "BatchSmartStatusCommand")
public class BatchSmartStatusCommand extends ServerCommand<LoadMessagesRequest.Params, BatchSmartStatusCommand.Result> {

    private final Class<?> mItemClass;

    public BatchSmartStatusCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // Defaults to MailListItem, so both messages and threads are listed.
        this(context, params, initiator, MailListItem.class);
    }

    /**
     * The answer lists as its items only those of the given kind (MailMessage for a message list,
     * MailThread for a thread list, MailListItem for both).
     */
    public BatchSmartStatusCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator, Class<?> itemClass) {
        super(context, new LoadMessagesRequest.Params(params, initiator));
        mItemClass = itemClass;
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONArray folders = new JSONObject(getBody(response)).optJSONArray("folders");
            Result result = new Result(mItemClass);
            // With no "folders" array the Result is empty: no items, no folders and a
            // last-modified time of 0.
            for (int i = 0; folders != null && i < folders.length(); i++) {
                result.add(parseFolder(folders.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    private Result.ResultData parseFolder(JSONObject json) throws JSONException {
        // folder_info is required, so one folder entry without it fails the whole answer. Missing
        // messages or threads arrays only give empty lists.
        MailBoxFolder folder = LoadThreadsRequest.folder(json.getJSONObject("folder_info"), getLogin());
        List<MailMessage> messages = new ArrayList<>();
        JSONArray array = json.optJSONArray("messages");
        for (int i = 0; array != null && i < array.length(); i++) {
            MailMessage message = SearchMailsRequestCommand.parseMessage(array.getJSONObject(i));
            // Each message gets the request's login as its account name, and threads are parsed
            // with the same login.
            message.setAccountName(getLogin());
            messages.add(message);
        }
        List<MailThread> threads = new ArrayList<>();
        array = json.optJSONArray("threads");
        for (int i = 0; array != null && i < array.length(); i++) {
            threads.add(LoadThreadsRequest.parseThread(array.getJSONObject(i), getLogin()));
        }
        // Meta threads are always an empty list from this request. threads_enabled defaults to
        // false and last_modified to 0 when absent.
        return new Result.ResultData(folder, messages, threads, Collections.<MetaThread>emptyList(),
                json.optBoolean("threads_enabled"), json.optLong("last_modified"));
    }

    /**
     * The answer for each folder asked, by folder id; as a list response it holds all the items and
     * folders together.
     */
    public static class Result implements ItemsResponse<MailListItem<String>, MailBoxFolder> {

        /**
         * Keyed by folder id. A second page for the same id replaces the first here, while
         * mFolders and mItems keep both.
         */
        @SuppressLint("UseSparseArrays")
        private final Map<Long, ResultData> mResultsByFolder = new HashMap<>();
        private final List<MailListItem<String>> mItems = new ArrayList<>();
        private final List<MailBoxFolder> mFolders = new ArrayList<>();
        private final Class<?> mItemClass;
        private long mLastModified;

        Result(Class<?> itemClass) {
            mItemClass = itemClass;
        }

        void add(ResultData data) {
            mResultsByFolder.put(data.getFolder().getId(), data);
            mFolders.add(data.getFolder());
            // isAssignableFrom is true when the given class is the item class or a subtype of it.
            // So MailListItem admits both lists, and MailMessage admits the messages.
            if (mItemClass.isAssignableFrom(MailMessage.class)) {
                mItems.addAll(data.getMessages());
            }
            if (mItemClass.isAssignableFrom(MailThread.class)) {
                mItems.addAll(data.getThreads());
            }
            // Keeps the newest time across folders, so pages with 120 and 95 give 120. Because it
            // starts from 0, a negative time never wins.
            mLastModified = Math.max(mLastModified, data.getLastModified());
        }

        public Map<Long, ResultData> getResultsByFolder() {
            return mResultsByFolder;
        }

        @Override
        public List<MailListItem<String>> getItems() {
            return mItems;
        }

        @Override
        public List<MailBoxFolder> getContainers() {
            return mFolders;
        }

        @Override
        public long getLastModified() {
            return mLastModified;
        }

        @Override
        public boolean isCountersOnly() {
            // Always reports full pages, never counters alone.
            return false;
        }

        /**
         * One folder's page.
         */
        public static class ResultData {
            private final MailBoxFolder mFolder;
            private final List<MailMessage> mMessages;
            private final List<MailThread> mThreads;
            private final List<MetaThread> mMetaThreads;
            private final boolean mThreadsEnabled;
            private final long mLastModified;

            public ResultData(MailBoxFolder folder, List<MailMessage> messages, List<MailThread> threads,
                              List<MetaThread> metaThreads, boolean threadsEnabled, long lastModified) {
                mFolder = folder;
                mMessages = messages;
                mThreads = threads;
                mMetaThreads = metaThreads;
                mThreadsEnabled = threadsEnabled;
                mLastModified = lastModified;
            }

            public MailBoxFolder getFolder() {
                return mFolder;
            }

            public List<MailMessage> getMessages() {
                return mMessages;
            }

            public List<MailThread> getThreads() {
                return mThreads;
            }

            public List<MetaThread> getMetaThreads() {
                return mMetaThreads;
            }

            public boolean isThreadsEnabled() {
                return mThreadsEnabled;
            }

            public long getLastModified() {
                return mLastModified;
            }
        }
    }
}
