/*
 * Queues one message's category change per row, keyed by mail id and account login, with the parts
 * of the change held as nullable values. Like the folder operations, it is written once through
 * the full constructor and read through getters.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A pending category change of one message, kept until the server has taken it. Null flags mean
 * "not part of this change".
 */
@DatabaseTable(tableName = ChangeMailCategorySyncInfo.TABLE_NAME)
public class ChangeMailCategorySyncInfo implements Serializable, Identifier<Integer> {

    public static final String TABLE_NAME = "change_mail_category_sync_info";

    public static final String COL_NAME_ADD_FILTER = "add_filter";
    public static final String COL_NAME_CATEGORY_NAME = "category_name";
    public static final String COL_NAME_DROP_CATEGORY = "drop_category";
    public static final String COL_NAME_MAIL_ID = "mail_id";
    public static final String COL_NAME_LOGIN = "login";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * Boolean rather than boolean, so the column can hold SQL NULL and a flag can stay unset,
     * distinct from false.
     */
    @DatabaseField(columnName = COL_NAME_ADD_FILTER)
    private Boolean mAddFilter;

    @DatabaseField(columnName = COL_NAME_CATEGORY_NAME)
    private String mCategoryName;

    @DatabaseField(columnName = COL_NAME_DROP_CATEGORY)
    private Boolean mDropCategory;

    /**
     * Both identifying columns are NOT NULL, so a row needs a mail id and a login to be stored,
     * while the category name may stay null.
     */
    @DatabaseField(columnName = COL_NAME_MAIL_ID, canBeNull = false)
    private String mMailId;

    @DatabaseField(columnName = COL_NAME_LOGIN, canBeNull = false)
    private String mLogin;

    public ChangeMailCategorySyncInfo() {
    }

    public ChangeMailCategorySyncInfo(Boolean addFilter, String categoryName, Boolean dropCategory,
                                      String mailId, String login) {
        mAddFilter = addFilter;
        mCategoryName = categoryName;
        mDropCategory = dropCategory;
        mMailId = mailId;
        mLogin = login;
    }

    @Override
    public Integer getId() {
        return mId;
    }

    /**
     * Unboxing a null id into the int field throws NullPointerException.
     */
    @Override
    public void setId(Integer id) {
        mId = id;
    }

    /**
     * May return null, so a caller that unboxes it without a check throws NullPointerException.
     */
    public Boolean getAddFilter() {
        return mAddFilter;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public Boolean getDropCategory() {
        return mDropCategory;
    }

    public String getMailId() {
        return mMailId;
    }

    public String getLogin() {
        return mLogin;
    }
}
