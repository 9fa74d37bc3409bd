package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.mailbox.content.DataManager;

/**
 * Switches push notifications of filters on or off through the data manager, which stores the
 * change and sends it to the server.
 */
public class PushFilterEditor {

    private final DataManager mDataManager;

    public PushFilterEditor(DataManager dataManager) {
        mDataManager = dataManager;
    }

    /**
     * One item filter, e.g. one folder of one account.
     */
    public void mark(PushFilter filter, boolean state) {
        mDataManager.markPushFiler(filter, state);
    }

    /**
     * A whole group, e.g. all folder filters.
     */
    public void markGroup(PushFilter filter, boolean state) {
        mDataManager.markGroupPushFiler(filter, state);
    }
}
