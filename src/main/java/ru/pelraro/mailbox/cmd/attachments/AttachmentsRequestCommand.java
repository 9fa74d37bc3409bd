package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A command on attachment files (moving, copying, saving them) run on the file executor. Its
 * mailbox is the one of its params, or none for a plain file operation.
 */
public abstract class AttachmentsRequestCommand<P, R> extends Command<P, R> {

    private final Context mContext;

    public AttachmentsRequestCommand(Context context, P params) {
        super(params);
        mContext = context == null ? null : context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    @Nullable
    public MailboxContext getMailboxContext() {
        P params = getParams();
        return params instanceof BaseParams ? ((BaseParams) params).getMailboxContext() : null;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }
}
