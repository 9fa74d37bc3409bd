package ru.pelraro.mailbox.content.pushfilters;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A local change of one push filter item's state that the server has not taken yet. The generated
 * id orders the actions, so everything up to a given id can be committed or rolled back.
 */
@DatabaseTable(tableName = PushFilterActionEntity.TABLE_NAME)
public class PushFilterActionEntity implements BaseColumns {

    public static final String TABLE_NAME = "push_filter_action";
    public static final String COL_NAME_ITEM_ID = "item_id";
    public static final String COL_NAME_STATE = "state";

    @DatabaseField(columnName = _ID, generatedId = true)
    private long _id;

    /**
     * The _id of the changed row of push_filter_item.
     */
    @DatabaseField(columnName = COL_NAME_ITEM_ID, foreign = true, canBeNull = false)
    private PushFilterEntity mItem;

    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;

    public PushFilterActionEntity() {
    }

    public PushFilterActionEntity(PushFilterEntity item, boolean state) {
        mItem = item;
        mState = state;
    }

    public long getId() {
        return _id;
    }

    public PushFilterEntity getItem() {
        return mItem;
    }

    public boolean getState() {
        return mState;
    }
}
