/*
 * Merges a page of a folder's messages through MergeMailItems: stored rows are scoped by the
 * folder column, and each incoming message gets the load's folder.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Merges a page of the messages of a folder.
 */
public class MergeMessages extends MergeMailItems {

    public MergeMessages(Context context, Params<?> params) {
        super(context, params);
    }

    @Override
    protected String getContainerColumn() {
        return MailMessage.COL_NAME_FOLDER;
    }

    @Override
    protected void bindToContainer(MailMessage message) {
        // The load's container id must be a Long (or null) here, or the cast throws
        // ClassCastException.
        message.setFolderId((Long) getParams().getLoadParams().getContainerId());
    }
}
