/*
 * Ties UpdatableObjectsDao, whose query builder hands out cached instances, to
 * MailThreadRepresentation rows; all query and update behaviour comes from that base.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * DAO of thread representations, keyed by their integer id.
 */
public class MailThreadRepresentationDao extends UpdatableObjectsDao<MailThreadRepresentation, Integer> {

    public MailThreadRepresentationDao(ConnectionSource connectionSource, Class<MailThreadRepresentation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
