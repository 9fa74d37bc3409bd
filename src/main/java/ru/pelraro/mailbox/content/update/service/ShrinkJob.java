package ru.pelraro.mailbox.content.update.service;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.ShrinkDbCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.scheduling.Job;

/**
 * Shrinks the database through the job dispatcher, the same way the shrink alarm does.
 */
public class ShrinkJob extends Job {

    private static final long serialVersionUID = 4398260211859476613L;

    public ShrinkJob() {
        super("ShrinkJob");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY);
        return (Command<?, CommandStatus<?>>) (Command) new ShrinkDbCommand(context,
                new ShrinkDbCommand.ShrinkParams(helper, new TransferImpl(SqliteHelper.getEntities())));
    }
}
