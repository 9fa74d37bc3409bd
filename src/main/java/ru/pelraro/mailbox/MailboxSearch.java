/*
 * Holds the criteria of one mail search and turns them into filters through acceptVisitor, which
 * calls one add method on the builder for each set criterion and then build. The search travels
 * between components as a Parcelable and can also be serialized. The parcel constructor and
 * writeToParcel must keep the same field order. The server and loaded counts and the initialized
 * flag are carried in the parcel as well. Folders are compared by id, not as objects.
 */
package ru.pelraro.mailbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * One mail search: the free text and the field filters, plus the counts of found items (the
 * server total and the locally loaded part). It is the container id of search result lists, so
 * equality uses the criteria only, not the counts.
 */
public class MailboxSearch implements Serializable, Parcelable {

    private static final long serialVersionUID = -2301541742655262637L;

    private String mSearchText;
    private String mFrom;
    private String mTo;
    private String mSubject;
    /**
     * Null means the state is not filtered on. Only TRUE adds a filter in acceptVisitor, so FALSE
     * filters nothing either, yet equals tells FALSE and null apart.
     */
    private Boolean mUnread;
    private Boolean mFlagged;
    private Boolean mWithAttachments;
    private SearchBeginDate mBeginDate;
    private SearchEndDate mEndDate;
    private MailBoxFolder mMailBoxFolder;
    private MailItemTransactionCategory mTransactionCategory;

    private int mServerItemsCount;
    private int mLoadedItemsCount;
    /**
     * Set only by setServerItemsCount or restored from a parcel. Nothing here clears it, so a
     * later total of zero still leaves the search initialized.
     */
    private boolean mInitialized;

    public MailboxSearch() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one must
     * go to the same place in the other, or every later value is read from the wrong slot.
     */
    protected MailboxSearch(Parcel in) {
        mSearchText = in.readString();
        mFrom = in.readString();
        mTo = in.readString();
        mSubject = in.readString();
        // readValue keeps a null Boolean null, which a plain int or boolean slot could not carry.
        mUnread = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mWithAttachments = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mBeginDate = (SearchBeginDate) in.readSerializable();
        mEndDate = (SearchEndDate) in.readSerializable();
        mMailBoxFolder = (MailBoxFolder) in.readSerializable();
        mTransactionCategory = (MailItemTransactionCategory) in.readSerializable();
        mServerItemsCount = in.readInt();
        mLoadedItemsCount = in.readInt();
        // The flag travels as an int, 1 for true and 0 for false.
        mInitialized = in.readInt() != 0;
    }

    /**
     * A search of the letters from one address.
     */
    public static MailboxSearch createSearchForFrom(String email) {
        MailboxSearch search = new MailboxSearch();
        // Both the sender field and the free text get the address, so acceptVisitor passes it to
        // addSubjectFilter and to addFromFilter.
        search.mFrom = email;
        search.mSearchText = email;
        return search;
    }

    /**
     * The search a virtual folder stands for: every unread (-2), flagged (-3) or with attachments
     * (-4) letter of the account.
     */
    public static MailboxSearch createSearchForVirtualFolder(long folderId) {
        MailboxSearch search = new MailboxSearch();
        // Each flag is TRUE only when the id passes the matching isVirtual check, and null
        // otherwise. For a flagged folder id only mFlagged is set, so hasStateFilter is true and
        // acceptVisitor calls just addFlaggedFilter before build.
        search.mUnread = MailBoxFolder.isVirtualUnread(folderId) ? Boolean.TRUE : null;
        search.mFlagged = MailBoxFolder.isVirtualFlagged(folderId) ? Boolean.TRUE : null;
        search.mWithAttachments = MailBoxFolder.isVirtualWithAttachments(folderId) ? Boolean.TRUE : null;
        return search;
    }

    /**
     * Whether a letter's state (unread, flagged, with attachments) narrows the search: such a
     * search runs with no text.
     */
    public boolean hasStateFilter() {
        // A FALSE flag also counts here, while acceptVisitor adds no filter for it.
        return mUnread != null || mFlagged != null || mWithAttachments != null;
    }

    /**
     * Narrows the search to a period; null leaves that side open.
     */
    public void setDateRange(SearchBeginDate beginDate, SearchEndDate endDate) {
        mBeginDate = beginDate;
        mEndDate = endDate;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getSubject() {
        return mSubject;
    }

    public Boolean getUnread() {
        return mUnread;
    }

    public Boolean getFlagged() {
        return mFlagged;
    }

    public Boolean getWithAttachments() {
        return mWithAttachments;
    }

    public SearchBeginDate getBeginDate() {
        return mBeginDate;
    }

    public SearchEndDate getEndDate() {
        return mEndDate;
    }

    public MailBoxFolder getMailBoxFolder() {
        return mMailBoxFolder;
    }

    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public int getServerItemsCount() {
        return mServerItemsCount;
    }

    /**
     * The server total; once set, the search counts as initialized.
     */
    public void setServerItemsCount(int serverItemsCount) {
        mServerItemsCount = serverItemsCount;
        mInitialized = true;
    }

    public int getLoadedItemsCount() {
        return mLoadedItemsCount;
    }

    public void setLoadedItemsCount(int loadedItemsCount) {
        mLoadedItemsCount = loadedItemsCount;
    }

    /**
     * Whether the server has reported its total for this search.
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Hands every set criterion to the builder, then lets it build; returns the builder. A range
     * open on one side is closed with the epoch or with today.
     */
    public <V extends SearchFilterBuilder> V acceptVisitor(V builder) {
        // Empty and null strings are skipped alike. The free text goes to addSubjectFilter, and
        // the subject field goes to addThemeFilter.
        if (!isEmpty(mSearchText)) {
            builder.addSubjectFilter(mSearchText);
        }
        if (!isEmpty(mFrom)) {
            builder.addFromFilter(mFrom);
        }
        if (!isEmpty(mTo)) {
            builder.addToFilter(mTo);
        }
        if (!isEmpty(mSubject)) {
            builder.addThemeFilter(mSubject);
        }
        // Only Boolean.TRUE adds a state filter; null and FALSE are both skipped.
        if (Boolean.TRUE.equals(mFlagged)) {
            builder.addFlaggedFilter();
        }
        if (Boolean.TRUE.equals(mUnread)) {
            builder.addNewFilter();
        }
        if (Boolean.TRUE.equals(mWithAttachments)) {
            builder.addAttachFilter();
        }
        // The folder is passed as the object, while equals and hashCode use only its id.
        if (mMailBoxFolder != null) {
            builder.addFolderFilter(mMailBoxFolder);
        }
        // The filled-in ends are made for this call only and never stored, so the fields keep
        // their null side. For example, with a begin date and no end date, the builder gets that
        // begin date and an end date taken from the clock at call time.
        if (mBeginDate != null || mEndDate != null) {
            builder.addDateRange(mBeginDate != null ? mBeginDate : new SearchBeginDate(0),
                    mEndDate != null ? mEndDate : new SearchEndDate(System.currentTimeMillis()));
        }
        if (mTransactionCategory != null) {
            builder.addCategoryFilter(mTransactionCategory);
        }
        // build runs after every add call. The same builder comes back typed as V, so the caller
        // can read what it built without a cast.
        builder.build();
        return builder;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSearchText);
        dest.writeString(mFrom);
        dest.writeString(mTo);
        dest.writeString(mSubject);
        dest.writeValue(mUnread);
        dest.writeValue(mFlagged);
        dest.writeValue(mWithAttachments);
        dest.writeSerializable(mBeginDate);
        dest.writeSerializable(mEndDate);
        dest.writeSerializable(mMailBoxFolder);
        dest.writeSerializable(mTransactionCategory);
        dest.writeInt(mServerItemsCount);
        dest.writeInt(mLoadedItemsCount);
        dest.writeInt(mInitialized ? 1 : 0);
    }

    /**
     * Rebuilds a search through the parcel constructor; newArray only sizes an array.
     */
    public static final Creator<MailboxSearch> CREATOR = new Creator<MailboxSearch>() {
        @Override
        public MailboxSearch createFromParcel(Parcel in) {
            return new MailboxSearch(in);
        }

        @Override
        public MailboxSearch[] newArray(int size) {
            return new MailboxSearch[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MailboxSearch that = (MailboxSearch) o;
        // Two null folders match and a null folder matches no other folder; otherwise folders
        // match by getId. The category is compared by reference.
        return eq(mSearchText, that.mSearchText) && eq(mFrom, that.mFrom) && eq(mTo, that.mTo)
                && eq(mSubject, that.mSubject) && eq(mUnread, that.mUnread) && eq(mFlagged, that.mFlagged)
                && eq(mWithAttachments, that.mWithAttachments) && eq(mBeginDate, that.mBeginDate)
                && eq(mEndDate, that.mEndDate)
                && eq(mMailBoxFolder == null ? null : mMailBoxFolder.getId(),
                that.mMailBoxFolder == null ? null : that.mMailBoxFolder.getId())
                && mTransactionCategory == that.mTransactionCategory;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same eleven criteria as equals, with the folder reduced to its id, so equal
        // searches hash alike. Each step computes result = 31 * result + the field hash, with null
        // counting as 0 and int overflow wrapping around.
        Object[] fields = {mSearchText, mFrom, mTo, mSubject, mUnread, mFlagged, mWithAttachments, mBeginDate,
                mEndDate, mMailBoxFolder == null ? null : mMailBoxFolder.getId(), mTransactionCategory};
        int result = 0;
        for (Object field : fields) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        return result;
    }

    @Override
    public String toString() {
        // Only the four text criteria are printed. Flags, dates, folder, category and counts are
        // left out.
        return "MailboxSearch{text=" + mSearchText + ", from=" + mFrom + ", to=" + mTo + ", subject=" + mSubject + "}";
    }

    /**
     * Receives the criteria of a search, one call each, then build().
     */
    public interface SearchFilterBuilder {
        void addSubjectFilter(String text);

        void addFromFilter(String from);

        void addToFilter(String to);

        void addThemeFilter(String theme);

        void addFlaggedFilter();

        void addNewFilter();

        void addAttachFilter();

        void addFolderFilter(MailBoxFolder folder);

        void addDateRange(SearchBeginDate from, SearchEndDate to);

        void addCategoryFilter(MailItemTransactionCategory category);

        void build();
    }

    /**
     * The first moment of the range, in milliseconds.
     */
    public static class SearchBeginDate implements Serializable {
        private static final long serialVersionUID = 4513722406163232178L;

        private final long mDate;

        public SearchBeginDate(long date) {
            mDate = date;
        }

        public long getDate() {
            return mDate;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only to another begin date with the same millisecond value.
            return o instanceof SearchBeginDate && ((SearchBeginDate) o).mDate == mDate;
        }

        @Override
        public int hashCode() {
            // Folds the high 32 bits of the long into the low ones, as Long.hashCode does.
            return (int) (mDate ^ (mDate >>> 32));
        }
    }

    /**
     * The last day of the range; the range takes in that whole day.
     */
    public static class SearchEndDate implements Serializable {
        private static final long serialVersionUID = -7193590718377514720L;

        private final long mDate;

        public SearchEndDate(long date) {
            mDate = date;
        }

        /**
         * The last millisecond of the day the date falls on.
         */
        public long getLastDateMillisecondTime() {
            // The device's default time zone decides which day the date falls on and where that
            // day ends. For a date at 10:00 local time, the result is 23:59:59.999 of that same
            // local day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            return calendar.getTimeInMillis();
        }

        @Override
        public boolean equals(Object o) {
            // Compares the stored millisecond, not the day, so two times on one day make different
            // end dates.
            return o instanceof SearchEndDate && ((SearchEndDate) o).mDate == mDate;
        }

        @Override
        public int hashCode() {
            // Folds the long the same way as SearchBeginDate.
            return (int) (mDate ^ (mDate >>> 32));
        }
    }
}
