/*
 * Base for commands that run one UPDATE over the AttachMoney rows of a transaction. request takes
 * a fresh update builder and lets the subclass set its columns through applyValues. It then limits
 * the update to rows whose transaction id equals the key and reports how many rows changed. Params
 * carries the key and the state, with value equality.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Updates the money attachments of one transaction; subclasses choose the columns written. The
 * count is the number of rows updated.
 */
public abstract class UpdateAttachMoney<K> extends DatabaseCommand<UpdateAttachMoney.Params<K>, AttachMoney, Integer> {

    public UpdateAttachMoney(Context context, Params<K> params) {
        super(context, AttachMoney.class, params);
    }

    /**
     * Called before the where clause is added. It must set at least one column value on the
     * builder, because request adds only the condition.
     */
    protected abstract void applyValues(UpdateBuilder<AttachMoney, Integer> update) throws SQLException;

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        UpdateBuilder<AttachMoney, Integer> update = dao.updateBuilder();
        applyValues(update);
        update.where().eq(AttachMoney.COL_NAME_TRANSACTION_ID, getParams().getKey());
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }

    /**
     * The transaction key and the state to store.
     */
    public static class Params<K> {
        private final K mKey;
        private final AttachMoney.State mState;

        public Params(K key, AttachMoney.State state) {
            mKey = key;
            mState = state;
        }

        public K getKey() {
            return mKey;
        }

        public AttachMoney.State getState() {
            return mState;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params<?> params = (Params<?>) o;
            // Keys compare with equals, and two null keys are equal; states compare by reference
            // with ==.
            if (mKey != null ? !mKey.equals(params.mKey) : params.mKey != null) return false;
            return mState == params.mState;
        }

        @Override
        public int hashCode() {
            // Null fields hash as 0, in line with equals treating two nulls as equal.
            int result = mKey != null ? mKey.hashCode() : 0;
            result = 31 * result + (mState != null ? mState.hashCode() : 0);
            return result;
        }
    }
}
