/*
 * Builds an UpdatableObjectsDao for one entity class from an ORMLite ConnectionSource. Nested
 * subclasses return specialised DAOs for mail thread representations and mail threads. Creators
 * compare and hash by entity class alone.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class BaseDaoCreator<T extends Identifier<ID>, ID extends Comparable<ID>> {
    private final Class<T> mClazz;

    public Class<T> getClazz() {
        return mClazz;
    }

    public BaseDaoCreator(Class<T> clazz) {
        mClazz = clazz;
    }

    /**
     * Base behaviour is a plain UpdatableObjectsDao for mClazz; subclasses override this to return
     * their own DAO type while keeping the same class key.
     */
    public UpdatableObjectsDao<T, ID> createDao(ConnectionSource connectionSource) throws SQLException {
        return new UpdatableObjectsDao<T, ID>(connectionSource, mClazz);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets a subclass instance compare equal to any creator for the same
        // entity class. For example, a MailThreadDaoCreator and a plain BaseDaoCreator, both built
        // for MailThread.class, are equal and hash alike.
        if (!(o instanceof BaseDaoCreator)) return false;

        BaseDaoCreator<?, ?> that = (BaseDaoCreator<?, ?>) o;

        if (mClazz != null ? !mClazz.equals(that.mClazz) : that.mClazz != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null-safe to match equals: a null class hashes to 0.
        return mClazz != null ? mClazz.hashCode() : 0;
    }

    public static class MailThreadRepresentationDaoCreator extends BaseDaoCreator<MailThreadRepresentation, Integer> {
        public MailThreadRepresentationDaoCreator(Class<MailThreadRepresentation> clazz) {
            super(clazz);
        }

        @Override
        public UpdatableObjectsDao<MailThreadRepresentation, Integer> createDao(ConnectionSource connectionSource) throws SQLException {
            return new MailThreadRepresentationDao(connectionSource, getClazz());
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    public static class MailThreadDaoCreator extends BaseDaoCreator<MailThread, String> {
        public MailThreadDaoCreator(Class<MailThread> clazz) {
            super(clazz);
        }

        @Override
        public UpdatableObjectsDao<MailThread, String> createDao(ConnectionSource connectionSource) throws SQLException {
            return new MailThreadsDao(connectionSource, getClazz());
        }
    }
}
