/*
 * Sends one server request that cancels the given transaction and takes that request's status as
 * its own. It keeps the transaction id so a parent group can update the matching local record
 * after the request runs.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CancelTransactionRequest;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class CancelTransactionCommand extends CommandRequestFactory {

    private final String transactionId;

    public CancelTransactionCommand(Context context, MailboxContext mailboxContext, String transactionId) {
        super(context, mailboxContext);
        this.transactionId = transactionId;
        addCommand(new CancelTransactionRequest(mContext, new CancelTransactionRequest.Params(mailboxContext, transactionId)));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executor) {
        T ret = super.onExecuteCommand(command, executor);
        if (command instanceof CancelTransactionRequest) {
            CancelTransactionRequest cmd = (CancelTransactionRequest) command;
            CommandStatus<?> result = cmd.getResult();
            // Copies the request's status onto this command, which is the result that
            // CancelAttachMoneyCommand reads back through getResult.
            onSetStatusFromExecutedCommand(result);
        }
        return ret;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
