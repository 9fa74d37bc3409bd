/*
 * Combines several BannerRequestParams into one ORMLite Where by applying each clause in list
 * order, joined with AND.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeWhereClause implements BannerRequestParams {

    private final List<BannerRequestParams> clauses = new ArrayList<BannerRequestParams>();

    public CompositeWhereClause(BannerRequestParams ... clauses) {
        this.clauses.addAll(Arrays.asList(clauses));
    }

    public void addClause(BannerRequestParams clause) {
        this.clauses.add(clause);
    }

    @Override
    public void applyTo(BannerDaoProvider daoProvider, Where where) throws SQLException {
        // The first clause is applied without a leading and(). An empty list applies nothing and
        // leaves the Where untouched.
        for (int i = 0; i < clauses.size(); i++) {
            if (i != 0) {
                where.and();
            }
            clauses.get(i).applyTo(daoProvider, where);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompositeWhereClause that = (CompositeWhereClause) o;

        // Equality and hash follow the ordered list of clauses, so the same clauses in a different
        // order are not equal.
        return !(clauses != null ? !clauses.equals(that.clauses) : that.clauses != null);
    }

    @Override
    public int hashCode() {
        return clauses != null ? clauses.hashCode() : 0;
    }
}
