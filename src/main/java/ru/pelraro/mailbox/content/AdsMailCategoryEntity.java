/*
 * Maps one row of the ads_mail_category table through ORMLite: a mail transaction category tied by
 * a foreign key to the BannersContent that owns it. The owner is attached after construction with
 * setBannersContent. mapFrom and equality both look at the category alone, so an entity can be
 * matched and refreshed by category whatever its generated id or owner.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A mail category whose letters may carry the banners of one BannersContent.
 */
@DatabaseTable(tableName = AdsMailCategoryEntity.TABLE_NAME)
public class AdsMailCategoryEntity implements BaseColumns, Serializable, EntityMapper<AdsMailCategoryEntity> {

    private static final long serialVersionUID = 8822154931457216417L;

    public static final String TABLE_NAME = "ads_mail_category";
    public static final String COL_NAME_CATEGORY = "category";
    public static final String COL_NAME_CONTENT = "content";

    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    /**
     * ENUM_STRING stores the constant's name, so renaming a MailItemTransactionCategory constant
     * leaves existing rows unreadable.
     */
    @DatabaseField(columnName = COL_NAME_CATEGORY, dataType = DataType.ENUM_STRING)
    private MailItemTransactionCategory mCategory;

    /**
     * Only the owner's id is stored in this column; with no auto-refresh, a loaded entity's
     * BannersContent carries just that id.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT, foreign = true)
    private BannersContent mBannersContent;

    /**
     * ORMLite needs this no-argument constructor to build entities when it reads rows.
     */
    public AdsMailCategoryEntity() {
    }

    public AdsMailCategoryEntity(MailItemTransactionCategory category) {
        mCategory = category;
    }

    public MailItemTransactionCategory getCategory() {
        return mCategory;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    @Override
    public void mapFrom(@NonNull AdsMailCategoryEntity source, @NonNull AdsMailCategoryEntity target) {
        // The generated id and the owner are left untouched on the target.
        target.mCategory = source.mCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Two entities with the same category are equal even under different owners or ids; two
        // null categories are also equal.
        return mCategory == ((AdsMailCategoryEntity) o).mCategory;
    }

    @Override
    public int hashCode() {
        return mCategory != null ? mCategory.hashCode() : 0;
    }
}
