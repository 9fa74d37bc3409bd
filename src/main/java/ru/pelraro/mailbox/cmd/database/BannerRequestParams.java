package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * A condition on stored advertising content; it adds itself to the where of the select.
 */
public interface BannerRequestParams {

    void applyTo(BannerDaoProvider daoProvider, Where where) throws SQLException;

    /**
     * Gives a clause the DAOs of other tables, for sub-queries.
     */
    interface BannerDaoProvider {
        <E, ID> Dao<E, ID> getDao(Class<E> clazz);
    }
}
