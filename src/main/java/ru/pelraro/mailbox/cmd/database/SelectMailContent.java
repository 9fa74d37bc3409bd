/*
 * Loads one mail message's body content from the database, matched by message id and account, and
 * returns it in a single-item response. The query reads only the requested body columns plus a
 * fixed list of message columns through ContentQuery. When content is found, the matching
 * MailMessage row has its snippet refreshed by SnippetUpdater. If that changes anything, the
 * account's message URI is notified. When a content object is given to the constructor, request
 * returns it as is and never touches the database. ContentType maps each body kind to its column
 * and setter, and SelectMailContentParams carries the id, account and requested kinds.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.list.UnmodifiableList;

import ru.pelraro.AppComponents;
import ru.pelraro.mailbox.cmd.CommandDescriptor;
import ru.pelraro.mailbox.cmd.ReusableCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectMailContent")
public class SelectMailContent extends DatabaseCommand<SelectMailContent.SelectMailContentParams, MailMessageContent, Integer> {
    private final static Log log = Log.getLog(SelectMailContent.class);

    /**
     * Prebuilt content. When it is non-null, request answers with it and a count of 1, with no
     * query and no snippet update.
     */
    private final MailMessageContent content;

    public SelectMailContent(Context context, SelectMailContentParams params) {
        this(context, params, null);
    }

    public SelectMailContent(Context context, SelectMailContentParams params, MailMessageContent content) {
        super(context, MailMessageContent.class, params);
        this.content = content;
    }

    @NonNull
    @Override
    protected CommandDescriptor getReusePolicy() {
        // Describes this instance under the ReusableCommand class; how such descriptors are
        // matched is decided by CommandDescriptor.
        return new CommandDescriptor.CommandInstanceDescriptor(this, ReusableCommand.class);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        // Snippets are refreshed only on the database path, and only when loadContent produced an
        // item.
        if (content == null) {
            AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response = loadContent(dao);
            if (response.getItem() != null) {
                updateSnippets(response.getItem());
            }
            return response;
        } else {
            return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(content, 1);
        }
    }

    /**
     * A SQLException from building or running the query is caught and returned inside the response
     * instead of thrown. A response with count 0 and no item means no row matched, and count 1
     * means the content was loaded.
     */
    private AsyncDbHandler.CommonResponse<MailMessageContent, Integer> loadContent(Dao<MailMessageContent, Integer> dao) {
        try {
            Where<MailMessageContent, Integer> whereQuery = dao.queryBuilder().where();
            // Both the message id and the account must match. queryMailMessage uses the same pair
            // of filters, so the content and the message row it updates refer to the same message.
            whereQuery.eq("_id", getParams().getParams())
                    .and()
                    .eq("account", getParams().getAccount());

            log.d("start loading DB content");
            // ContentQuery is given the content table name, the body columns chosen by
            // getContentTypes, the fixed message columns and the id/account filter; it yields null
            // when nothing matched.
            MailMessageContent content = new ContentQuery<>(dao, "mail_message_content", getContentTypes(),
                    getMessageColumns(), whereQuery).execute();

            if (content == null) {
                log.d("content is null");
                return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(0);
            }
            log.d("content is OK");
            return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(content, 1);
        } catch (SQLException e) {
            log.d("exception during loading content");
            return new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(e);
        }
    }

    /**
     * Looks up the MailMessage row for the same id and account and does nothing if it is absent.
     * The change is announced only when SnippetUpdater.update reports true, but the log line runs
     * whenever the message exists.
     */
    private void updateSnippets(MailMessageContent messageContent) throws SQLException {
        Dao<MailMessage, Integer> dao = getDao(MailMessage.class);
        MailMessage message = queryMailMessage(dao);
        if (message != null) {
            if (new SnippetUpdater(dao, messageContent, AppComponents.get(getContext()).getSnippetFormatter()).update(message)) {
                // The row is updated in place, which tells no list: the account's lists read it again.
                CommonDataManager.from(getContext()).notifyResourceChanged(MailMessage.getContentUri(getParams().getAccount()));
            }
            log.d("content snippets updated");
        }
    }

    /**
     * Resolves the requested body kinds. If EMPTY appears anywhere, no body columns are read at
     * all. An empty request reads three columns in the order FORMATTED_HTML, HTML, PLAIN_TEXT. Any
     * other list is used as given. For example, params built as (id, account) load all three
     * bodies, while (id, account, PLAIN_TEXT, EMPTY) load none.
     */
    private List<ContentType> getContentTypes() {
        final List<ContentType> params = this.getParams().getContentTypes();
        if (params.contains(ContentType.EMPTY)) {
            return Collections.emptyList();
        } else if (params.isEmpty()) {
            return Arrays.asList(ContentType.FORMATTED_HTML, ContentType.HTML, ContentType.PLAIN_TEXT);
        } else {
            return params;
        }
    }

    /**
     * Returns the first row with this id and account, or null when there is none.
     */
    private MailMessage queryMailMessage(Dao<MailMessage, Integer> dao) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
        Where<MailMessage, Integer> whereMailMessageQuery = queryBuilder.where();
        whereMailMessageQuery.eq("_id", getParams().getParams())
                .and()
                .eq("account", getParams().getAccount());
        return queryBuilder.queryForFirst();
    }

    private List<String> getMessageColumns() {
        // An anonymous ArrayList subclass filled by an instance initializer. A fresh list is built
        // on every call, so callers may modify it without affecting later queries.
        return new ArrayList<String>() {{
            add("id");
            add("_id");
            add("has_images");
            add("account");
            add("has_inline");
            add("attachlinks_duedate");
            add("from");
            add("to");
            add("is_flagged");
            add("is_forwarded");
            add("is_unreaded");
            add("is_replied");
            add("next_id");
            add("prev_id");
            add("from_full");
            add("subject");
            add("reply_to");
            add("reply_all_to");
            add("reply_all_cc");
            add("copy");
            add("blind_copy");
            add("date_full");
            add("attachlinks_group_id");
            add("attachments");
            add("attachlinks");
            add("attach_cloud");
            add("attach_cloud_stock");
            add("attach_money");
            add("can_unsubscribe");
            add("meta");
            add("meta_categories");
            add("meta_mailru_bill");
            add("trusted_url_name");
            add("dkim");
            add("smart_reply");
        }};
    }

    /**
     * Each constant names the content-table column it is read from, and setToContent stores a
     * value read from that column into the matching field.
     */
    public enum ContentType implements ContentQuery.ContentColumn<MailMessageContent> {
        HTML("let_body_html"),
        FORMATTED_HTML("formatted_html_body"),
        PLAIN_TEXT("let_body_plain"),
        /**
         * EMPTY has an empty column name and is never passed on to ContentQuery, because
         * getContentTypes turns any list containing it into an empty list.
         */
        EMPTY("");

        private String mColumnName;

        ContentType(String columnName) {
            mColumnName = columnName;
        }

        @Override
        public String getColumnName() {
            return mColumnName;
        }

        @Override
        public void setToContent(MailMessageContent content, String item) {
            // There is no default branch, so EMPTY leaves the content unchanged.
            switch (this) {
                case HTML:
                    content.setBodyHTML(item);
                    break;
                case FORMATTED_HTML:
                    content.setFormattedBody(item);
                    break;
                case PLAIN_TEXT:
                    content.setBodyPlain(item);
                    break;
            }
        }
    }

    public static class SelectMailContentParams extends CommandParams<String> {
        private final List<SelectMailContent.ContentType> contentTypes;

        public SelectMailContentParams(String id, String account, SelectMailContent.ContentType ... contentTypes) {
            super(id, account);
            // The varargs array is copied into a new ArrayList and wrapped as unmodifiable. Later
            // writes to the caller's array do not leak in, and callers of getContentTypes cannot
            // change the list.
            final ArrayList<SelectMailContent.ContentType> params = new ArrayList<>(Arrays.asList(contentTypes));

            this.contentTypes = new UnmodifiableList<>(params);
        }

        public List<SelectMailContent.ContentType> getContentTypes() {
            return contentTypes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            SelectMailContentParams that = (SelectMailContentParams) o;

            // The content types are compared as ordered lists. (HTML, PLAIN_TEXT) and (PLAIN_TEXT,
            // HTML) are therefore unequal even though they load the same columns.
            return !(contentTypes != null ? !contentTypes.equals(that.contentTypes) : that.contentTypes != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Combines the CommandParams hash with the list hash using the same fields equals
            // compares, so equal params hash alike.
            result = 31 * result + (contentTypes != null ? contentTypes.hashCode() : 0);
            return result;
        }
    }
}
