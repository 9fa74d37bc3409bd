/*
 * Adds a condition on the whitelist table to a banner select, built as two correlated sub-queries
 * on the outer advertising_content row. Content is kept when no whitelist row points at it, or
 * when one does for a sender among the given ids.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.content.AdsWhitelistEntity;

/**
 * Selects banners content for the given addresses: content with a whitelist is kept only when one
 * of the addresses is on it; content without a whitelist is kept.
 */
public class AdIdWhereClause implements BannerRequestParams {
    private final Collection<String> ids;

    public AdIdWhereClause(Collection<String> ids) {
        // Copied so later changes to the caller's collection do not alter the clause or its
        // equality.
        this.ids = new ArrayList<>(ids);
    }

    @Override
    public void applyTo(BannerDaoProvider daoProvider, Where where) throws SQLException {
        QueryBuilder anyEntry = daoProvider.getDao(AdsWhitelistEntity.class).queryBuilder();
        anyEntry.where().raw(String.format("%s = `%s`.%s", "content", "advertising_content", "id"));
        QueryBuilder matchingEntry = daoProvider.getDao(AdsWhitelistEntity.class).queryBuilder();
        matchingEntry.where().in("sender", ids)
                .and().raw(String.format("%s = `%s`.%s", "content", "advertising_content", "id"));
        where.or(where.not().exists(anyEntry), where.exists(matchingEntry));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdIdWhereClause that = (AdIdWhereClause) o;
        // ArrayList equality depends on order, so the same ids in another order make an unequal
        // clause.
        return ids.equals(that.ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }
}
