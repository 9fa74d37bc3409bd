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
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads one page of a folder's threads (offset, limit). Each thread comes with its view in this
 * folder: last message, subject, date and counters.
 */
@ApiPath(value = {"api", "v1", "threads"})
@LogConfig(logLevel = Level.D, logTag = "LoadThreadsRequest")
public class LoadThreadsRequest extends ServerCommand<LoadThreadsRequest.Params, LoadMessagesRequest.Result<MailThread>> {

    public LoadThreadsRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected LoadMessagesRequest.Result<MailThread> onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            JSONArray array = body.optJSONArray("threads");
            List<MailThread> threads = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                threads.add(parseThread(array.getJSONObject(i), getLogin()));
            }
            MailBoxFolder folder = folder(body.getJSONObject("folder_info"), getLogin());
            folder.setThreadsCount(body.optInt("total"));
            return new LoadMessagesRequest.Result<>(threads, folder, body.optLong("last_modified"), false);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The folder of a thread page, whole ("folder_info", as an entry of the folder list), since a
     * thread list stores its folder with the page.
     */
    static MailBoxFolder folder(JSONObject info, String login) {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(info.optLong("id"));
        folder.setAccountName(login);
        folder.setName(info.optString("name"));
        folder.setParentId(info.optLong("parent", -1));
        folder.setSubFolder(folder.getParentId() != -1);
        folder.setMessagesCount(info.optInt("messages_total"));
        folder.setUnreadCount(info.optInt("messages_unread"));
        folder.setAccessType(info.optBoolean("has_password") ? MailBoxFolder.ACCESS_TYPE_LOCK : MailBoxFolder.ACCESS_TYPE_OPEN);
        folder.setIsSystem(info.optBoolean("system"));
        return folder;
    }

    static MailThread parseThread(JSONObject json, String login) throws JSONException {
        MailThread thread = new MailThread();
        thread.setId(json.getString("id"));
        thread.setAccountName(login);
        thread.setMessagesCount(json.optInt("messages_total"));
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        // A thread shows the header fields (sender, subject, snippet, date) of its newest message.
        representation.setLastMessage(SearchMailsRequestCommand.parseMessage(
                new JSONObject(json.toString()).put("id", json.optString("last_message_id"))));
        representation.setFolderId(json.optLong("folder"));
        representation.setMessagesCount(json.optInt("messages_total"));
        representation.setUnreadCount(json.optInt("messages_unread"));
        representation.setUnread(json.optInt("messages_unread") > 0);
        representation.setFlagged(json.optBoolean("flagged"));
        thread.setMailThreadRepresentations(Collections.singletonList(representation));
        return thread;
    }

    /**
     * The thread list takes the same page params as the message list.
     */
    public static class Params extends LoadMessagesRequest.Params {

        public Params(LoadMailsParams<Long> params, RequestInitiator initiator) {
            super(params, initiator);
        }
    }
}
