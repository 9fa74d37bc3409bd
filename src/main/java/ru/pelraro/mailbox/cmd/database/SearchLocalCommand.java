/*
 * Searches the local message store of one account and returns one page of matches plus the total
 * match count. request lets a MailMessageSearchBuilder visit the search container to build the
 * condition, narrows it to the account and its local folders, orders by newest id first and
 * applies limit and offset. The count reuses the same condition without paging. normalizeQuery is
 * a separate static helper that turns raw user text into a lowercase search string.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MailMessageSearchBuilder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchLocalCommand extends DatabaseCommand<LoadMailsParams<MailboxSearch>, MailMessage, Integer> {

    /**
     * MENTION captures the text after "@" up to the next space or the end; EMAIL matches plain
     * addresses; the other two catch runs of punctuation and of "@".
     */
    private static Pattern MENTION_PATTERN = Pattern.compile("@(.*?)( |$)");
    private static Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
    private static Pattern PUNCTUATION_PATTERN = Pattern.compile("[()?:!.,;{}#\"&=<>]+");
    private static Pattern AT_SIGN_PATTERN = Pattern.compile("[@]+");

    public SearchLocalCommand(Context context, LoadMailsParams<MailboxSearch> params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors providers) {
        return providers.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        MailMessageSearchBuilder builder = new MailMessageSearchBuilder(dao);
        getParams().getContainerId().acceptVisitor(builder);
        builder.getWhere()
                .and()
                .eq("account", getParams().getAccount())
                .and()
                .in("mFolder", getLocalFolderIds());
        builder.getQueryBuilder()
                .orderBy("_id", false)
                .limit((long) getParams().getLimit())
                .offset((long) getParams().getOffset());
        List<MailMessage> mails = dao.query(builder.getQueryBuilder().prepare());
        // The count runs on the same Where but with a fresh builder, so limit and offset do not
        // cut it down.
        int length = countMatches(dao, builder.getWhere());
        return new AsyncDbHandler.CommonResponse<>(mails, length, null);
    }

    private int countMatches(Dao<MailMessage, Integer> dao, Where<MailMessage, Integer> where) throws SQLException {
        QueryBuilder<MailMessage, Integer> countQuery = dao.queryBuilder();
        countQuery.setCountOf(true);
        countQuery.setWhere(where);
        return (int) dao.countOf(countQuery.prepare());
    }

    /**
     * Ids of the account's folders with access_type 0, minus three fixed folder ids; messages
     * outside these folders are left out of the search.
     */
    private List<Long> getLocalFolderIds() throws SQLException {
        Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = folderDao.queryBuilder();
        queryBuilder.where().eq("account", getParams().getAccount())
                .and()
                .eq("access_type", 0)
                .and()
                .ne("_id", 950L)
                .and()
                .ne("_id", 500002L)
                .and()
                .ne("_id", 500009L);

        List<MailBoxFolder> folderList = folderDao.query(queryBuilder.prepare());
        List<Long> folderIds = new ArrayList<>();
        for (MailBoxFolder folder: folderList) {
            folderIds.add(folder.getId());
        }
        return folderIds;
    }

    public static String normalizeQuery(String query) {
        if (!TextUtils.isEmpty(query)) {
            String normalized = PUNCTUATION_PATTERN.matcher(query).replaceAll(" ");
            normalized = AT_SIGN_PATTERN.matcher(normalized).replaceAll(" @");
            Matcher mentionMatcher = MENTION_PATTERN.matcher(normalized);
            StringBuilder builder = new StringBuilder(normalized);
            while (mentionMatcher.find()) {
                builder.append(" ").append(mentionMatcher.group(1));
            }

            // addresses are looked up in the original query, before punctuation is stripped
            Matcher emailMatcher = EMAIL_PATTERN.matcher(query);
            while (emailMatcher.find()) {
                builder.append(" ").append(emailMatcher.group());
            }
            return builder.toString().trim().toLowerCase();
        }
        return "";
    }
}
