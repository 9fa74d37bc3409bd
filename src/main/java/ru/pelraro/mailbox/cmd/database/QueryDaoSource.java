package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Holds the statement builder of one database command: the command opens it over its DAO, puts
 * its where clause on it and lets the source run it.
 */
public interface QueryDaoSource<T, ID, B extends StatementBuilder<T, ID>> {

    /**
     * Creates a fresh statement builder over the DAO.
     */
    void open(Dao<T, ID> dao) throws SQLException;

    /**
     * The builder created by the last {@link #open}.
     */
    B getQueryBuilder();

    /**
     * Runs the builder and turns the outcome into the command's response.
     */
    AsyncDbHandler.CommonResponse<T, ID> execute() throws SQLException;
}
