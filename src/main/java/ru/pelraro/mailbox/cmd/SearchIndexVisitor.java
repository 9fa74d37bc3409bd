package ru.pelraro.mailbox.cmd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;

/**
 * Turns a search into a query of the in-memory mail header index of one account. The free text
 * is looked for in the subject, the snippet and the sender; every other criterion must hold.
 * The header index keeps no date ranges: a date criterion is left to the server search.
 */
public class SearchIndexVisitor implements MailboxSearch.SearchFilterBuilder {

    private final IndexQuery.Builder mBuilder;
    private IndexQuery mQuery;

    public SearchIndexVisitor(String login) {
        mBuilder = new IndexQuery.Builder(CacheIndexField.ACCOUNT, login);
    }

    @Override
    public void addSubjectFilter(String text) {
        // The index keys words normalized and lower-cased (PatriciaTrieIndex.put): each word of the text is looked up.
        for (Matcher word = Pattern.compile("\\S+").matcher(SearchLocalCommand.normalizeQuery(text)); word.find(); ) {
            mBuilder.or(CacheIndexField.SUBJECT, word.group())
                    .or(CacheIndexField.SNIPPET, word.group())
                    .or(CacheIndexField.FROM, word.group());
        }
    }

    @Override
    public void addFromFilter(String from) {
        andEachWord(CacheIndexField.FROM, from);
    }

    @Override
    public void addToFilter(String to) {
        andEachWord(CacheIndexField.TO, to);
    }

    @Override
    public void addThemeFilter(String theme) {
        andEachWord(CacheIndexField.SUBJECT, theme);
    }

    /** Each word of the text, normalized as the index keys it, must be in the field. */
    private void andEachWord(CacheIndexField field, String text) {
        for (Matcher word = Pattern.compile("\\S+").matcher(SearchLocalCommand.normalizeQuery(text)); word.find(); ) {
            mBuilder.and(field, word.group());
        }
    }

    @Override
    public void addFlaggedFilter() {
        mBuilder.and(CacheIndexField.IS_MARKED, true);
    }

    @Override
    public void addNewFilter() {
        mBuilder.and(CacheIndexField.IS_NEW, true);
    }

    @Override
    public void addAttachFilter() {
        mBuilder.and(CacheIndexField.HAS_ATTACH, true);
    }

    @Override
    public void addFolderFilter(MailBoxFolder folder) {
        mBuilder.and(CacheIndexField.FOLDER, folder.getId());
    }

    @Override
    public void addDateRange(MailboxSearch.SearchBeginDate from, MailboxSearch.SearchEndDate to) {
    }

    @Override
    public void addCategoryFilter(MailItemTransactionCategory category) {
        mBuilder.and(CacheIndexField.TRANSACTION_CATEGORY, category);
    }

    @Override
    public void build() {
        mQuery = mBuilder.build();
    }

    /**
     * A builder holding the query, for adding more conditions.
     */
    public IndexQuery.Builder toBuilder() {
        return (mQuery != null ? mQuery : mBuilder.build()).toBuilder();
    }
}
