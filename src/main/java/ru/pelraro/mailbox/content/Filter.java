/*
 * Persists a mail filter row through ORMLite. A row holds an owning account, a string id, a
 * destination folder (by id and by stored name), enabled and mark-read flags, an order index, and
 * an eagerly loaded collection of FilterCondition rows that point back at it. Equality, hashing
 * and natural ordering use only the string id, while UserComparator orders filters by their order
 * index instead. getDestFolderName(Context) builds a display name by falling back from a folder
 * lookup to the stored name to the name of folder id 0.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements BaseColumns, Serializable, Comparable<Filter>, Identifier<String>, RawId<Integer> {

	private static final long serialVersionUID = 660500031944774455L;

	private static final String ACCOUNT_INDEX = "filter_index";

	public static final String TABLE_NAME = "filters_table";

	public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content." + TABLE_NAME;
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content." + TABLE_NAME;
	public static final String CONTENT_URI_PATH = "filters";

	public static final String COL_NAME_ACCOUNT = "account";
	private static final String COL_NAME_FROM_LIST = "from";
	private static final String COL_NAME_DEST_FOLDER = "dest_folder";
	private static final String COL_NAME_DEST_FOLDER_NAME = "dest_folder_name";
	private static final String COL_NAME_IS_ENABLED = "is_enabled";
	private static final String COL_NAME_MARK_READ = "mark_read";
	private static final String COL_NAME_ORDER_INDEX = "order_index";

	/**
	 * Together with the string id below, the account forms a unique combination, so one filter id
	 * may repeat across accounts but not within one account. The account column is also indexed
	 * for per-account queries.
	 */
	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true, indexName = ACCOUNT_INDEX)
	private String mAccountName;

	/**
	 * Stored as a string in the BaseColumns _ID column, which is distinct from the integer
	 * generated id kept in the separate "id" column below.
	 */
	@DatabaseField(columnName = _ID, uniqueCombo = true)
	private String mFilterId;

	@DatabaseField(columnName = COL_NAME_DEST_FOLDER)
	private Long mDestFolder;

	@DatabaseField(columnName = COL_NAME_DEST_FOLDER_NAME)
	private String mDestFolderName;

	@DatabaseField(columnName = COL_NAME_IS_ENABLED)
	private boolean mEnabled;

	@DatabaseField(columnName = COL_NAME_ORDER_INDEX)
	private int orderIndex;

	/**
	 * Eager, so the conditions are fetched together with the filter when it is read. The ArrayList
	 * default gives filters built in code an empty collection to fill.
	 */
	@ForeignCollectionField(eager = true, columnName = COL_NAME_FROM_LIST)
	private Collection<FilterCondition> mConditions = new ArrayList<FilterCondition>();

	@DatabaseField(columnName = COL_NAME_MARK_READ)
	private boolean mMarkRead;

	/**
	 * Database-assigned integer key, exposed through the RawId methods rather than through getId.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;

	public Filter() {
	}

	public Filter(String accountName, String id, Long destFolder, String destFolderName, boolean mark, boolean isEnabled) {
		mAccountName = accountName;
		mFilterId = id;
		mDestFolder = destFolder;
		mMarkRead = mark;
		mEnabled = isEnabled;
		mDestFolderName = destFolderName;
	}

	public void setDestFolderName(String destFolderName) {
		mDestFolderName = destFolderName;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setMarkRead(boolean markRead) {
		mMarkRead = markRead;
	}

	public void setDestFolder(Long destFolder) {
		mDestFolder = destFolder;
	}

	public Collection<FilterCondition> getFrom() {
		return mConditions;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getDestFolderName() {
		return mDestFolderName;
	}

	public void setAccountName(String account) {
		mAccountName = account;
	}

	@SuppressWarnings("unused")
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public String getId() {
		return mFilterId;
	}

	@Override
	public void setId(String id) {
		mFilterId = id;
	}

	@Override
	public Integer getGeneratedId() {
		return _id;
	}

	@Override
	public void setGeneratedId(Integer id) {
		_id = id;
	}

	/**
	 * Appends the parent id and the filters segment to CONTENT_URI, so parentId "7" yields
	 * CONTENT_URI followed by "/7/filters".
	 */
	public static Uri getContentUri(String parentId) {
		return Uri.withAppendedPath(CONTENT_URI, parentId + "/" + CONTENT_URI_PATH);
	}

	/**
	 * Natural order is the lexicographic order of the string ids, unlike UserComparator, which
	 * follows the user-set order index.
	 */
	@Override
	public int compareTo(Filter another) {
		return this.getId().compareTo(another.getId());
	}

	public long getDestFolder() {
		return mDestFolder;
	}

	public boolean isRead() {
		return mMarkRead;
	}

	public void setConditions(Collection<FilterCondition> conditions) {
		mConditions = conditions;
	}

	public Collection<FilterCondition> getConditions() {
		return mConditions;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public Integer getOrderIndex() {
		return orderIndex;
	}

	/**
	 * Hashing uses only the string id, matching equals. A filter with no id hashes to 0 and equals
	 * any other id-less filter.
	 */
	@Override
	public int hashCode() {
		return mFilterId != null ? mFilterId.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Filter filter = (Filter) o;

		return mFilterId != null ? mFilterId.equals(filter.mFilterId) : filter.mFilterId == null;

	}

	/**
	 * Picks the first non-null of three candidates: the looked-up name of the destination folder
	 * when a folder id is set, then the stored destination name, then the name of folder id 0. All
	 * three are computed before the choice, so the folder 0 lookup runs even when an earlier
	 * candidate wins.
	 */
	public String getDestFolderName(final Context context) {
		return anyNonNullString(
				mDestFolder != null ? MailBoxFolder.getName(context, getDestFolder()) : null,
				getDestFolderName(),
				MailBoxFolder.getName(context, 0L));
	}

	/**
	 * Scans left to right and stops at the first non-null value. An empty or all-null argument
	 * list yields an empty string.
	 */
	private static String anyNonNullString(String... strings) {
		String result = "";
		for (String string : strings) {
			if (string != null) {
				result = string;
				break;
			}
		}
		return result;
	}

	/**
	 * Orders filters by ascending order index, for the sequence the user set. It is Serializable
	 * like Filter itself.
	 */
	public static class UserComparator implements Serializable, Comparator<Filter> {

		private static final long serialVersionUID = 2144162959913006978L;

		@Override
		public int compare(Filter lhs, Filter rhs) {
			return lhs.getOrderIndex().compareTo(rhs.getOrderIndex());
		}
	}
}
