/*
 * ORMLite row in recent_search holding one past search as a type, a text and a time in
 * milliseconds. Building one from a MailboxSearch keeps exactly one field, chosen in the order to,
 * from, subject, and falls back to the free text. It then stamps the current time. Equality and
 * hashing cover type, text and date but not the generated id.
 */
package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.fragments.mailbox.SearchMailsFragment.SearchType;
import ru.pelraro.mailbox.MailboxSearch;

@DatabaseTable(tableName = RecentMailboxSearch.TABLE_NAME)
public class RecentMailboxSearch implements Serializable, Identifier<Long> {
    public static final int MAX_RECENT_SEARCHES_COUNT = 10;
    private static final long serialVersionUID = 3861686185805185789L;

    public static final String TABLE_NAME = "recent_search";
    public static final String COLUMN_NAME_SEARCH_TYPE = "search_type";
    public static final String COLUMN_NAME_SEARCH_TEXT = "search_text";
    public static final String COLUMN_NAME_SEARCH_DATE = "search_date";

    /**
     * The database assigns this id on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long mId;

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        mId = id;
    }

    /**
     * ORMLite's ENUM_STRING stores the constant's name, so renaming a SearchType constant affects
     * reading rows already stored.
     */
    @DatabaseField(columnName = COLUMN_NAME_SEARCH_TYPE, dataType = DataType.ENUM_STRING)
    private SearchType mSearchType;

    @DatabaseField(columnName = COLUMN_NAME_SEARCH_TEXT)
    private String mSearchText;

    @DatabaseField(columnName = COLUMN_NAME_SEARCH_DATE)
    private long mSearchDate;

    public RecentMailboxSearch() {
    }

    public RecentMailboxSearch(MailboxSearch mailboxSearch) {
        // Only the first non-empty field is kept; e.g. a search with both a recipient and a
        // subject is stored as TO with the recipient text, and the subject is dropped.
        if (!TextUtils.isEmpty(mailboxSearch.getTo())) {
            setSearchType(SearchType.TO);
            setSearchText(mailboxSearch.getTo());
        } else if (!TextUtils.isEmpty(mailboxSearch.getFrom())) {
            setSearchType(SearchType.FROM);
            setSearchText(mailboxSearch.getFrom());
        } else if (!TextUtils.isEmpty(mailboxSearch.getSubject())) {
            setSearchType(SearchType.SUBJECT);
            setSearchText(mailboxSearch.getSubject());
        } else {
            // The fallback stores the free text as given, even when it is empty.
            setSearchText(mailboxSearch.getSearchText());
            setSearchType(SearchType.TEXT);
        }
        setSearchDate(System.currentTimeMillis());
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public SearchMailsFragment.SearchType getSearchType() {
        return mSearchType;
    }

    public void setSearchType(SearchMailsFragment.SearchType searchType) {
        mSearchType = searchType;
    }

    public long getSearchDate() {
        return mSearchDate;
    }

    public void setSearchDate(long searchDate) {
        mSearchDate = searchDate;
    }

    @Override
    public String toString() {
        // Returns only the text, which may be null.
        return mSearchText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecentMailboxSearch that = (RecentMailboxSearch) o;

        // The date takes part in equality, so the same query made at two different times gives two
        // unequal objects.
        if (mSearchDate != that.mSearchDate) return false;
        if (mSearchText != null ? !mSearchText.equals(that.mSearchText) : that.mSearchText != null)
            return false;
        return mSearchType == that.mSearchType;

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        int result = mSearchText != null ? mSearchText.hashCode() : 0;
        result = 31 * result + (mSearchType != null ? mSearchType.hashCode() : 0);
        result = 31 * result + (int) (mSearchDate ^ (mSearchDate >>> 32));
        return result;
    }
}
