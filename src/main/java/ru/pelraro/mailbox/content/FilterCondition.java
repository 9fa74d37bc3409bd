/*
 * Persists one condition of a Filter as a name/value pair in its own table, linked to its owning
 * filter through an indexed foreign-key column; Filter reads these back through its eager
 * collection. getId and getGeneratedId both read and write the same generated integer. Equality
 * compares the owning filter, the name and the value.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = FilterCondition.TABLE_NAME)
public class FilterCondition implements Serializable, Identifier<Integer>, RawId<Integer> {

	private static final long serialVersionUID = -8106188785961042686L;

	public static final String TABLE_NAME = "filter_conditions_table";

	public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content." + TABLE_NAME;
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content." + TABLE_NAME;
	public static final String CONTENT_URI_PATH = "filters";

	public static final String FILTER_INDEX = "filter_condition_index";
	public static final String COL_NAME_FILTER = "filter_id";

	private static final String COL_NAME_NAME = "name";
	private static final String COL_NAME_VALUE = "value";

	/**
	 * Foreign reference, so this column stores the owning filter's key. It is indexed so that one
	 * filter's conditions can be looked up by that key.
	 */
	@DatabaseField(columnName = COL_NAME_FILTER, foreign = true, indexName = FILTER_INDEX)
	private Filter mFilter;

	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

	@DatabaseField(columnName = COL_NAME_VALUE)
	private String mValue;

	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;

	public FilterCondition() {
	}

	public FilterCondition(String name, String value, Filter filter) {
		mName = name;
		mValue = value;
		mFilter = filter;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer id) {
		_id = id;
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
	 * True when the condition's name is exactly "from", compared case-sensitively.
	 */
	public boolean isFrom() {
		return getName().equals("from");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FilterCondition that = (FilterCondition) o;

		// Owning filters are compared through Filter.equals, which means by their string filter id
		// rather than by their row key.
		if (mFilter != null ? !mFilter.equals(that.mFilter) : that.mFilter != null) {
			return false;
		}
		if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
			return false;
		}
		return mValue != null ? mValue.equals(that.mValue) : that.mValue == null;

	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals uses, with the usual multiplier of 31. Null
		// fields count as 0, so equal conditions hash alike.
		int result = mFilter != null ? mFilter.hashCode() : 0;
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
		return result;
	}
}
