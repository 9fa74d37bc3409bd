/*
 * Runs a paged server search and parses one page. Params turn the MailboxSearch into posted fields
 * through getters, and each returned message is parsed by parseMessage, then tagged with the
 * account login and the search. Result exposes the messages and the server's total, with no
 * containers.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Searches the account's messages on the server, one page at a time. The result holds the found
 * messages (tagged with the search) and the server's total count.
 */
@ApiPath(value = {"api", "v1", "messages", "search"})
@LogConfig(logLevel = Level.D, logTag = "SearchMailsRequest")
public class SearchMailsRequestCommand extends ServerCommand<SearchMailsRequestCommand.Params, SearchMailsRequestCommand.Result> {

    public SearchMailsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            // A missing "messages" array gives an empty page.
            JSONArray array = body.optJSONArray("messages");
            List<MailMessage> messages = new ArrayList<>();
            // Read once before the loop; every message on the page gets the same account name.
            String account = getParams().getMailboxContext().getProfile().getLogin();
            for (int i = 0; array != null && i < array.length(); i++) {
                MailMessage message = parseMessage(array.getJSONObject(i));
                message.setAccountName(account);
                // Tags each message with the search that found it.
                message.setMailboxSearch(getParams().getMailboxSearch());
                messages.add(message);
            }
            // Without "total", the count falls back to the size of this page.
            return new Result(messages, body.optInt("total", messages.size()));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Static and package-private, so it depends on nothing in the command.
    static MailMessage parseMessage(JSONObject json) throws JSONException {
        MailMessage message = new MailMessage();
        // "id" is required and getString throws without it. The other fields fall back to null, 0,
        // "" or false.
        message.setId(json.getString("id"));
        message.setMailThreadId(json.optString("thread_id", null));
        message.setFolderId(json.optLong("folder"));
        // The server counts in seconds; for example, 1500000000 becomes a Date at 1500000000000
        // ms. A missing date gives the epoch.
        message.setDate(new Date(TimeUnit.SECONDS.toMillis(json.optLong("date"))));
        message.setSubject(json.optString("subject"));
        message.setSnippet(json.optString("snippet"));
        // A missing "from" object yields "" through address.
        message.setFrom(address(json.optJSONObject("from")));
        JSONArray to = json.optJSONArray("to");
        List<String> recipients = new ArrayList<>();
        for (int i = 0; to != null && i < to.length(); i++) {
            recipients.add(address(to.getJSONObject(i)));
        }
        // Recipients are joined into one string, such as "\"N\" <E>, E2"; no "to" array gives "".
        message.setTo(android.text.TextUtils.join(", ", recipients));
        message.setUnread(json.optBoolean("unread"));
        message.setFlagged(json.optBoolean("flagged"));
        message.setHasAttaches(json.optBoolean("has_attach"));
        message.setReplied(json.optBoolean("replied"));
        message.setForwarded(json.optBoolean("forwarded"));
        return message;
    }

    /**
     * "Name <email>", or the bare email when the name is empty.
     */
    private static String address(JSONObject json) {
        if (json == null) {
            return "";
        }
        String email = json.optString("email");
        String name = json.optString("name");
        // With name N and email E the result is "\"N\" <E>". A missing email becomes "", so an
        // object with neither key gives "".
        return name.isEmpty() ? email : "\"" + name + "\" <" + email + ">";
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "page")
        private final int mPage;
        @Param(httpMethod = HttpMethod.POST, paramName = "limit")
        private final int mPageSize;
        /**
         * Not sent to the server; it is kept only for callers through getApproxPageSize.
         */
        private final int mApproxPageSize;
        /**
         * Not sent as such; the annotated getters below derive the posted fields from it, so it
         * must not be null when they run.
         */
        private final MailboxSearch mMailboxSearch;

        /**
         * These fields stay null. Each annotation names the getter that supplies its value.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "q", useGetter = true, getter = "getQuery")
        private final String mQuery = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "folder", useGetter = true, getter = "getFolder")
        private final Long mFolder = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "from", useGetter = true, getter = "getFrom")
        private final String mFrom = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "to", useGetter = true, getter = "getTo")
        private final String mTo = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "subject", useGetter = true, getter = "getSubject")
        private final String mSubject = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "unread", useGetter = true, getter = "getUnread")
        private final Boolean mUnread = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "flagged", useGetter = true, getter = "getFlagged")
        private final Boolean mFlagged = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "attachments", useGetter = true, getter = "getAttachments")
        private final Boolean mAttachments = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "date_from", useGetter = true, getter = "getDateFrom")
        private final Long mDateFrom = null;
        @Param(httpMethod = HttpMethod.POST, paramName = "date_to", useGetter = true, getter = "getDateTo")
        private final Long mDateTo = null;

        public Params(MailboxContext mailboxContext, int page, int pageSize, int approxPageSize, MailboxSearch mailboxSearch) {
            super(mailboxContext);
            mPage = page;
            mPageSize = pageSize;
            mApproxPageSize = approxPageSize;
            mMailboxSearch = mailboxSearch;
        }

        public MailboxSearch getMailboxSearch() {
            return mMailboxSearch;
        }

        public int getPage() {
            return mPage;
        }

        public int getApproxPageSize() {
            return mApproxPageSize;
        }

        /**
         * An empty search text becomes null rather than "". The same holds for from, to and
         * subject.
         */
        String getQuery() {
            return emptyToNull(mMailboxSearch.getSearchText());
        }

        Long getFolder() {
            MailBoxFolder folder = mMailboxSearch.getMailBoxFolder();
            // A search without a folder gives null; otherwise the folder's id is used.
            return folder == null ? null : folder.getId();
        }

        String getFrom() {
            return emptyToNull(mMailboxSearch.getFrom());
        }

        String getTo() {
            return emptyToNull(mMailboxSearch.getTo());
        }

        String getSubject() {
            return emptyToNull(mMailboxSearch.getSubject());
        }

        Boolean getUnread() {
            // Only TRUE passes through; FALSE and null both become null, so the filter can only
            // ask for unread messages. The flagged and attachments filters work the same way.
            return Boolean.TRUE.equals(mMailboxSearch.getUnread()) ? Boolean.TRUE : null;
        }

        Boolean getFlagged() {
            return Boolean.TRUE.equals(mMailboxSearch.getFlagged()) ? Boolean.TRUE : null;
        }

        Boolean getAttachments() {
            return Boolean.TRUE.equals(mMailboxSearch.getWithAttachments()) ? Boolean.TRUE : null;
        }

        /**
         * Seconds since 1970, as the server counts dates.
         */
        Long getDateFrom() {
            MailboxSearch.SearchBeginDate begin = mMailboxSearch.getBeginDate();
            // The conversion truncates; for example, 1700000000999 ms becomes 1700000000 s.
            return begin == null ? null : TimeUnit.MILLISECONDS.toSeconds(begin.getDate());
        }

        Long getDateTo() {
            MailboxSearch.SearchEndDate end = mMailboxSearch.getEndDate();
            // The end bound uses the last millisecond of the end date, so the whole final day
            // stays inside the range.
            return end == null ? null : TimeUnit.MILLISECONDS.toSeconds(end.getLastDateMillisecondTime());
        }

        private static String emptyToNull(String value) {
            return value == null || value.isEmpty() ? null : value;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // Compares paging, both page sizes and the search. The derived fields need no check
            // because they come from the search.
            return mPage == that.mPage && mPageSize == that.mPageSize && mApproxPageSize == that.mApproxPageSize
                    && (mMailboxSearch == null ? that.mMailboxSearch == null : mMailboxSearch.equals(that.mMailboxSearch));
        }

        @Override
        public int hashCode() {
            // Folds in the same values equals compares, in the same order.
            int result = 31 * super.hashCode() + mPage;
            result = 31 * result + mPageSize;
            result = 31 * result + mApproxPageSize;
            return 31 * result + (mMailboxSearch == null ? 0 : mMailboxSearch.hashCode());
        }
    }

    /**
     * A page of found messages; a search names no folders.
     */
    public static class Result implements ItemsResponse<MailMessage, MailBoxFolder> {

        private final List<MailMessage> mMessages;
        private final int mTotal;

        public Result(List<MailMessage> messages, int total) {
            mMessages = messages;
            mTotal = total;
        }

        /**
         * How many messages the server found in all.
         */
        public int getTotal() {
            return mTotal;
        }

        @Override
        public List<MailMessage> getItems() {
            return mMessages;
        }

        @Override
        public List<MailBoxFolder> getContainers() {
            // A search returns messages only, never folders.
            return Collections.emptyList();
        }

        @Override
        public long getLastModified() {
            // A fixed 0 here, and isCountersOnly below is fixed at true; neither depends on the
            // answer.
            return 0;
        }

        @Override
        public boolean isCountersOnly() {
            return true;
        }
    }
}
