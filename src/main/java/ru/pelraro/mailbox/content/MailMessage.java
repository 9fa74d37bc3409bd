/*
 * Maps a message header to a row of the "mail_message" table through ORMLite and serves it as a
 * mail list item. The setters for sender, recipients, subject and snippet also rebuild the
 * matching *_index column through buildIndex, so any code that writes those fields directly must
 * keep the index copies in step itself. mapFrom copies one message's stored state onto another but
 * leaves out the row key. equals, hashCode and compareTo all identify a message by server id plus
 * account, and acceptVisitor hands the message to the visitor's message callback.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.mailbox.MailboxSearch;

/**
 * A message header row of a folder list. The row key is generated ("id"); the server id "_id"
 * together with the account is unique. The *_index columns hold lower-cased copies of the
 * addresses, subject and snippet framed by spaces, for the local word search.
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements MailItem<String>, Comparable<MailMessage> {

    /**
     * Fixed so that serialized messages still read back; changing it breaks reading older
     * serialized forms.
     */
    private static final long serialVersionUID = -2862379584412474101L;

    public static final String TABLE_NAME = "mail_message";
    /**
     * Base for getContentUri, which appends the account and the table name.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_FOLDER = "mFolder";
    public static final String COL_NAME_MAIL_THREAD_ID = "mail_thread_id";
    /**
     * Bitmask of local edits not yet sent; 0 means no pending change, and cancel resets it to 0.
     */
    public static final String COL_NAME_CHANGES = "changes";
    public static final String COL_NAME_UNREAD = "is_new";
    public static final String COL_NAME_FLAGGED = "is_flagged";
    public static final String COL_NAME_REPLIED = "is_replied";
    public static final String COL_NAME_FORWARDED = "is_forwarded";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_HAS_CONTENT = "has_content";
    public static final String COL_NAME_DATE = "date";
    public static final String COL_NAME_SEND_DATE = "send_date";
    public static final String COL_NAME_FROM = "from_full";
    public static final String COL_NAME_TO = "to_full";
    public static final String COL_NAME_SUBJECT = "theme";
    public static final String COL_NAME_SNIPPET = "snippet";
    public static final String COL_NAME_FROM_INDEX = "from_full_index";
    public static final String COL_NAME_TO_INDEX = "to_full_index";
    public static final String COL_NAME_SUBJECT_INDEX = "theme_index";
    public static final String COL_NAME_SNIPPET_INDEX = "snippet_index";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_NEWSLETTER = "newsletter";
    public static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";

    @DatabaseField(generatedId = true, columnName = COL_NAME_GENERATED_ID)
    private int mGeneratedId;
    @DatabaseField(columnName = COL_NAME_ID, uniqueCombo = true, index = true)
    private String mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true, index = true)
    private String mAccount;
    @DatabaseField(columnName = COL_NAME_FOLDER, index = true)
    private long mFolder;
    @DatabaseField(columnName = COL_NAME_MAIL_THREAD_ID)
    private String mMailThreadId;
    /**
     * Rows written without a changes value read 0, meaning no pending edits.
     */
    @DatabaseField(columnName = COL_NAME_CHANGES, defaultValue = "0")
    private int mChanges;
    @DatabaseField(columnName = COL_NAME_UNREAD)
    private boolean mUnread;
    @DatabaseField(columnName = COL_NAME_FLAGGED)
    private boolean mFlagged;
    @DatabaseField(columnName = COL_NAME_REPLIED)
    private boolean mReplied;
    @DatabaseField(columnName = COL_NAME_FORWARDED)
    private boolean mForwarded;
    @DatabaseField(columnName = COL_NAME_HAS_ATTACH)
    private boolean mHasAttach;
    @DatabaseField(columnName = COL_NAME_HAS_CONTENT)
    private boolean mHasContent;
    /**
     * Stored as epoch milliseconds; getDate and setDate convert to and from Date.
     */
    @DatabaseField(columnName = COL_NAME_DATE)
    private long mDate;
    @DatabaseField(columnName = COL_NAME_SEND_DATE)
    private long mSendDate;
    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;
    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;
    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;
    @DatabaseField(columnName = COL_NAME_SNIPPET)
    private String mSnippet;
    @DatabaseField(columnName = COL_NAME_FROM_INDEX)
    private String mFromIndex;
    @DatabaseField(columnName = COL_NAME_TO_INDEX)
    private String mToIndex;
    @DatabaseField(columnName = COL_NAME_SUBJECT_INDEX)
    private String mSubjectIndex;
    @DatabaseField(columnName = COL_NAME_SNIPPET_INDEX)
    private String mSnippetIndex;
    /**
     * Stored as the enum's name string; a stored name that no constant matches reads back as
     * NORMAL instead of failing.
     */
    @DatabaseField(columnName = COL_NAME_PRIORITY, dataType = DataType.ENUM_STRING,
            unknownEnumName = "NORMAL")
    private MailPriority mPriority = MailPriority.NORMAL;
    @DatabaseField(columnName = COL_NAME_NEWSLETTER)
    private boolean mNewsletter;
    /**
     * A stored name with no matching constant reads back as NO_CATEGORIES. The setter does not
     * replace null, unlike setPriority.
     */
    @DatabaseField(columnName = COL_NAME_TRANSACTION_CATEGORY, dataType = DataType.ENUM_STRING,
            unknownEnumName = "NO_CATEGORIES")
    private MailItemTransactionCategory mTransactionCategory = MailItemTransactionCategory.NO_CATEGORIES;

    /**
     * Not stored: the search a found message belongs to, and free debug text.
     */
    private transient MailboxSearch mMailboxSearch;
    private transient String mMetaData;

    public MailMessage() {
    }

    /**
     * An empty message; callers use it only to ask for column names.
     */
    public static MailMessage stub() {
        // All fields hold their defaults: ids null, priority NORMAL, category NO_CATEGORIES.
        return new MailMessage();
    }

    public static Uri getContentUri(String accountName) {
        // The account and table name are appended as one already-encoded path part, so the slash
        // splits them into two segments: <base>/<account>/mail_message.
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/" + TABLE_NAME);
    }

    public static String[] extractIds(Collection<MailMessage> messages) {
        // The array keeps the collection's iteration order, and a message with no id adds a null
        // entry.
        String[] ids = new String[messages.size()];
        int i = 0;
        for (MailMessage message : messages) {
            ids[i++] = message.getId();
        }
        return ids;
    }

    /**
     * Lower case, whitespace runs folded to one space, framed by spaces: "Foo  Bar" gives
     * " foo bar ", so a LIKE '% word %' finds every whole word.
     */
    static String buildIndex(String text) {
        // Null or empty text gives null, not a lone pair of spaces, so an unset field matches no
        // LIKE pattern.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Trims first, then lower-cases in the device locale, then folds whitespace: "  Re:\tHello
        // " gives " re: hello ". Lower-casing follows the default locale, so the same text can
        // index differently under another locale, as in Turkish where "I" does not become "i".
        return " " + text.trim().toLowerCase(Locale.getDefault()).replaceAll("\\s+", " ") + " ";
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    /**
     * Returns the same server id as getId.
     */
    @Override
    public String getMailMessageId() {
        return mId;
    }

    @Override
    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(@NonNull Integer id) {
        mGeneratedId = id;
    }

    public String getAccountName() {
        return mAccount;
    }

    public void setAccountName(String account) {
        mAccount = account;
    }

    @Override
    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId(long folderId) {
        mFolder = folderId;
    }

    public String getMailThreadId() {
        return mMailThreadId;
    }

    public void setMailThreadId(String mailThreadId) {
        mMailThreadId = mailThreadId;
    }

    public int getLocalChangesBitmask() {
        return mChanges;
    }

    public void setLocalChangesBitmask(int changes) {
        mChanges = changes;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    /**
     * The column name that a mark-as-unread update writes to.
     */
    public String getUnreadMarkableFieldName() {
        return COL_NAME_UNREAD;
    }

    @Override
    public boolean isFlagged() {
        return mFlagged;
    }

    @Override
    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    @Override
    public String getFlagMarkableFieldName() {
        return COL_NAME_FLAGGED;
    }

    @Override
    public boolean isReplied() {
        return mReplied;
    }

    public void setReplied(boolean replied) {
        mReplied = replied;
    }

    @Override
    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    @Override
    public boolean hasAttach() {
        return mHasAttach;
    }

    public void setHasAttaches(boolean hasAttaches) {
        mHasAttach = hasAttaches;
    }

    public boolean hasContent() {
        return mHasContent;
    }

    public void setHasContent(boolean hasContent) {
        mHasContent = hasContent;
    }

    @Override
    public Date getDate() {
        // Builds a new Date on each call, so changing the returned object does not touch the
        // message; an unset date gives the epoch.
        return new Date(mDate);
    }

    public void setDate(Date date) {
        // A null date is stored as 0.
        mDate = date != null ? date.getTime() : 0;
    }

    @Override
    public long getSendDate() {
        return mSendDate;
    }

    public void setSendDate(long sendDate) {
        mSendDate = sendDate;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
        // The index is rebuilt together with the raw value; a null or empty sender leaves the
        // index null.
        mFromIndex = buildIndex(from);
    }

    @Override
    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
        mToIndex = buildIndex(to);
    }

    /**
     * A header row keeps no copy list.
     */
    public String getCC() {
        // Always null: the header table has no copy column; MailMessageContent keeps Cc.
        return null;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        // Parses the raw sender text anew on each call; nothing is cached.
        return new ParsedAddress(mFrom);
    }

    @Override
    public ParsedAddress getParsedTo() {
        return new ParsedAddress(mTo);
    }

    /**
     * The sender's display name, else the sender's address.
     */
    public String getAuthor() {
        ParsedAddress from = getParsedFrom();
        // For a sender with an empty display name, the address stands in as the author.
        return TextUtils.isEmpty(from.getName()) ? from.getEmail() : from.getName();
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
        mSubjectIndex = buildIndex(subject);
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mSnippetIndex = buildIndex(snippet);
    }

    @Override
    public MailPriority getPriority() {
        return mPriority;
    }

    public void setPriority(MailPriority priority) {
        mPriority = priority != null ? priority : MailPriority.NORMAL;
    }

    @Override
    public boolean isNewsletter() {
        return mNewsletter;
    }

    public void setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
    }

    @Override
    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    public MailboxSearch getMailboxSearch() {
        return mMailboxSearch;
    }

    public void setMailboxSearch(MailboxSearch mailboxSearch) {
        mMailboxSearch = mailboxSearch;
    }

    public void setMetaData(String metaData) {
        mMetaData = metaData;
    }

    /**
     * Copies every stored field of source into target except the generated row key.
     */
    public void mapFrom(MailMessage source, MailMessage target) {
        // Works on the two arguments and ignores this. Row key and transient fields stay as they
        // were on target, and the index columns are copied as stored rather than rebuilt from the
        // raw text.
        target.mId = source.mId;
        target.mAccount = source.mAccount;
        target.mFolder = source.mFolder;
        target.mMailThreadId = source.mMailThreadId;
        target.mChanges = source.mChanges;
        target.mUnread = source.mUnread;
        target.mFlagged = source.mFlagged;
        target.mReplied = source.mReplied;
        target.mForwarded = source.mForwarded;
        target.mHasAttach = source.mHasAttach;
        target.mHasContent = source.mHasContent;
        target.mDate = source.mDate;
        target.mSendDate = source.mSendDate;
        target.mFrom = source.mFrom;
        target.mTo = source.mTo;
        target.mSubject = source.mSubject;
        target.mSnippet = source.mSnippet;
        target.mFromIndex = source.mFromIndex;
        target.mToIndex = source.mToIndex;
        target.mSubjectIndex = source.mSubjectIndex;
        target.mSnippetIndex = source.mSnippetIndex;
        target.mPriority = source.mPriority;
        target.mNewsletter = source.mNewsletter;
        target.mTransactionCategory = source.mTransactionCategory;
    }

    /**
     * Drops the local edits not yet sent to the server.
     */
    @Override
    public void cancel() {
        // Only the pending-change mask is reset; the flag fields keep their current values.
        mChanges = 0;
    }

    @Override
    public <T> T acceptVisitor(MailListItemVisitor<T> visitor) {
        // Double dispatch: a message always reaches visitMessage, so each visitor picks its
        // per-message result there.
        return visitor.visitMessage(this);
    }

    /**
     * Server id and account identify a message; the row key and local state do not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailMessage that = (MailMessage) o;
        // Row key, folder, flags and pending changes are ignored; two rows for the same server id
        // and account are equal.
        return TextUtils.equals(mId, that.mId) && TextUtils.equals(mAccount, that.mAccount);
    }

    /**
     * Newest first: descending server id (the order of a folder's message list); a message
     * without an id goes last. Letters of two accounts may share a server id (IMAP UIDs): as in
     * equals, the account tells them apart, so the cache's indexes keep both.
     */
    @Override
    public int compareTo(@NonNull MailMessage another) {
        if (mId == null || another.mId == null) {
            // A null id sorts after any non-null id, and two null ids compare equal without
            // looking at the accounts.
            return mId == null ? (another.mId == null ? 0 : 1) : -1;
        }
        // Ids compare as strings, character by character, in reverse: "102" comes before "101".
        int byId = another.mId.compareTo(mId);
        // Only when the ids are equal and the accounts differ do the accounts decide, in ascending
        // order. String.valueOf turns a null account into the text "null", which then sorts as
        // that word.
        return byId != 0 || TextUtils.equals(mAccount, another.mAccount) ? byId
                : String.valueOf(mAccount).compareTo(String.valueOf(another.mAccount));
    }

    @Override
    public int hashCode() {
        // Built from the same id and account as equals, so equal messages hash alike.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The debug text appears only after setMetaData gave a non-null value.
        return "MailMessage{id=" + mId + ", generatedId=" + mGeneratedId + ", folder=" + mFolder
                + ", thread=" + mMailThreadId + ", changes=" + mChanges
                + (mMetaData != null ? ", meta=" + mMetaData : "") + "}";
    }
}
