package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThread;

/**
 * DAO of mail threads, keyed by the thread id.
 */
public class MailThreadsDao extends UpdatableObjectsDao<MailThread, String> {

    public MailThreadsDao(ConnectionSource connectionSource, Class<MailThread> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
