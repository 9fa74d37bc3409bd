/*
 * Narrows a banner query to rows whose location column equals the given location; equality and
 * hash follow that location value.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Advertising;

/**
 * Selects ads with the given {@link ru.pelraro.mailbox.content.Advertising.Location}.
 */
public class LocationWhereClause implements BannerRequestParams {
    private final Advertising.Location location;

    public LocationWhereClause(Advertising.Location location) {
        this.location = location;
    }

    @Override
    public void applyTo(BannerDaoProvider daoProvider, Where where) throws SQLException {
        where.eq("location", location);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationWhereClause that = (LocationWhereClause) o;
        // Compared by identity, which fits hashCode using the location's own hash; two null
        // locations are equal.
        return location == that.location;
    }

    @Override
    public int hashCode() {
        return location != null ? location.hashCode() : 0;
    }
}
