package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Merges a page of the messages of a thread; each message keeps the folder it came with.
 */
public class MergeThreadMessages extends MergeMailItems {

    public MergeThreadMessages(Context context, Params<?> params) {
        super(context, params);
    }

    @Override
    protected String getContainerColumn() {
        return MailMessage.COL_NAME_MAIL_THREAD_ID;
    }

    @Override
    protected void bindToContainer(MailMessage message) {
        message.setMailThreadId((String) getParams().getLoadParams().getContainerId());
    }
}
