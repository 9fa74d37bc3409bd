/*
 * Narrows a banner query with an EXISTS subquery on the ad category table, keeping only rows whose
 * advertising content has a category row with one of the given categories. Equality and hash
 * depend only on the category collection.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.content.AdsMailCategoryEntity;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Selects banners whose content has one of the given categories.
 */
public class AdCategoryWhereClause implements BannerRequestParams {
    private final Collection<MailItemTransactionCategory> categories;

    public AdCategoryWhereClause(Collection<MailItemTransactionCategory> categories) {
        this.categories = categories;
    }

    @Override
    public void applyTo(BannerRequestParams.BannerDaoProvider bannerDaoProvider, Where where) throws SQLException {
        QueryBuilder deviceCategoryQuery =
                bannerDaoProvider.getDao(AdsMailCategoryEntity.class).queryBuilder();
        // The raw condition ties each category row to the outer advertising_content row; without
        // it, EXISTS would be true whenever any content in the table had a matching category.
        deviceCategoryQuery.where().in("category", categories)
                .and().raw(String.format("%s = `%s`.%s", "content",
                "advertising_content", "id"));
        where.exists(deviceCategoryQuery);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdCategoryWhereClause that = (AdCategoryWhereClause) o;

        // Two null collections count as equal, matching hashCode returning 0 for null.
        if (categories != null ? !categories.equals(that.categories) : that.categories != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return categories != null ? categories.hashCode() : 0;
    }
}
