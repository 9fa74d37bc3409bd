package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.RawId;

/**
 * Writes a chunk of entities received from the server into the local store of one account.
 */
public abstract class MergeChunkToDb<P extends MergeChunkToDb.Params<?>, T, ID> extends DatabaseCommand<P, T, ID> {

    public MergeChunkToDb(Context context, Class<T> clazz, P params) {
        super(context, clazz, params);
    }

    /**
     * Merges server rows keyed by server id and account: rows already stored are updated in place
     * (keeping their generated id) and new ones are inserted; when the rows are the server's
     * complete list (dropUnlisted), stored rows of the account that it no longer lists are
     * deleted. Returns the rows written.
     */
    protected static <E extends Identifier<?> & RawId<Integer>> List<E> mergeAccountRows(
            Dao<E, Integer> dao, List<E> chunk, String account, String idColumn, String accountColumn, boolean dropUnlisted)
            throws SQLException {
        List<E> stored = dao.queryBuilder().where().eq(accountColumn, account).query();
        Map<Object, E> storedById = new HashMap<>();
        for (E row : stored) {
            storedById.put(row.getId(), row);
        }
        List<E> written = new ArrayList<>();
        Set<Object> serverIds = new HashSet<>();
        for (E item : chunk) {
            serverIds.add(item.getId());
            E old = storedById.get(item.getId());
            if (old != null) {
                item.setGeneratedId(old.getGeneratedId());
                dao.update(item);
            } else {
                dao.create(item);
            }
            written.add(item);
        }
        List<Integer> obsoleteIds = new ArrayList<>();
        for (E row : stored) {
            if (!serverIds.contains(row.getId())) {
                obsoleteIds.add(row.getGeneratedId());
            }
        }
        if (dropUnlisted && !obsoleteIds.isEmpty()) {
            // By id, so the DAO's object cache (and the in-memory caches it mirrors to) drops them too.
            dao.deleteIds(obsoleteIds);
        }
        return written;
    }

    /**
     * The received entities and the account they belong to.
     */
    public static class Params<V> {
        private final List<V> mData;
        private final String mAccount;

        public Params(List<V> data, String account) {
            mData = data;
            mAccount = account;
        }

        public List<V> getData() {
            return mData;
        }

        public String getAccount() {
            return mAccount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params<?> params = (Params<?>) o;
            if (mData != null ? !mData.equals(params.mData) : params.mData != null) return false;
            return mAccount != null ? mAccount.equals(params.mAccount) : params.mAccount == null;
        }

        @Override
        public int hashCode() {
            int result = mData != null ? mData.hashCode() : 0;
            result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
            return result;
        }
    }
}
