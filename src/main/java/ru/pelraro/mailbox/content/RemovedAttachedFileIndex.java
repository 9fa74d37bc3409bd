/*
 * ORMLite row recording an index number linked to a SendMessagePersistParamsImpl through the
 * indexed send_params_id foreign key. copy duplicates only the id and the index, leaving the
 * parent reference null. Equality and hashing likewise use only the id and the index.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.cache.Copyable;

@DatabaseTable(tableName = RemovedAttachedFileIndex.TABLE_NAME)
public class RemovedAttachedFileIndex implements BaseColumns, Serializable, Identifier<Long>, Copyable<RemovedAttachedFileIndex> {

    public static final String TABLE_NAME = "removed_attached_file_indexes";
    public static final String SEND_PARAMS_ID = "send_params_id";
    public static final String SEND_PARAMS_ID_INDEX = "removed_attached_file_send_params_id_index";
    private static final String COL_NAME_INDEX = "index";

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * foreignAutoRefresh makes ORMLite load the linked params object along with this row.
     */
    @DatabaseField(columnName = SEND_PARAMS_ID, foreign = true, foreignAutoRefresh = true, indexName = SEND_PARAMS_ID_INDEX)
    private SendMessagePersistParamsImpl mSendMessagePersistParams;

    @DatabaseField(columnName = COL_NAME_INDEX)
    private int mIndex;

    public RemovedAttachedFileIndex() {
    }

    public RemovedAttachedFileIndex(int index) {
        mIndex = index;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public SendMessagePersistParamsImpl getSendMessagePersistParams() {
        return mSendMessagePersistParams;
    }

    public void setSendMessagePersistParams(SendMessagePersistParamsImpl sendMessagePersistParams) {
        mSendMessagePersistParams = sendMessagePersistParams;
    }

    @Override
    public RemovedAttachedFileIndex copy() {
        // The copy has no parent params; a caller that needs the link must set it through
        // setSendMessagePersistParams.
        RemovedAttachedFileIndex newRemovedAttachedFileIndex = new RemovedAttachedFileIndex();
        newRemovedAttachedFileIndex._id = _id;
        newRemovedAttachedFileIndex.mIndex = mIndex;
        return newRemovedAttachedFileIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RemovedAttachedFileIndex that = (RemovedAttachedFileIndex) o;

        // Unsaved instances all hold id 0, so two of them are equal whenever their indexes match.
        if (_id != that._id) {
            return false;
        }
        return mIndex == that.mIndex;

    }

    @Override
    public int hashCode() {
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + mIndex;
        return result;
    }
}
