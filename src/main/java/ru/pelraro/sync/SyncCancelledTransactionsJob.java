package ru.pelraro.sync;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CancelAttachMoneyCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.scheduling.Job;

/**
 * Sends to the server the money transfers the user cancelled locally (state TO_CANCEL).
 */
public class SyncCancelledTransactionsJob extends Job {

    private static final long serialVersionUID = 2981571030937445870L;

    public SyncCancelledTransactionsJob() {
        super("SyncCancelledTransactionsJob");
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        // CancelAttachMoneyCommand ends with an OK or ERROR status as its result.
        return (Command<?, CommandStatus<?>>) (Command) new CancelAttachMoneyCommand(context);
    }
}
