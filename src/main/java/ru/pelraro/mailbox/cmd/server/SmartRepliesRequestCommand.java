/*
 * Chains two commands. The SmartReplyCommand is queued in the constructor, and a
 * SaveSmartReplyCommand is queued only after that request succeeds. The override sees each
 * executed command's result and turns the reply texts into SmartReply rows keyed by login and
 * message id. It then queues the save and returns the request's status unchanged.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.database.SaveSmartReplyCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SmartReply;

/**
 * Loads the server's smart replies for one message with the account's session and stores them.
 * The result is the status of the server request.
 */
public class SmartRepliesRequestCommand extends CommandRequestFactory {

    private final String mMsgId;

    public SmartRepliesRequestCommand(Context context, MailboxContext mailboxContext, String msgId) {
        super(context, mailboxContext, SmartReplyCommand.class);
        mMsgId = msgId;
        addCommand(new SmartReplyCommand(context, mailboxContext, msgId));
    }

    public String getMsgId() {
        return mMsgId;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // Only an OK from the smart reply request triggers the save. Errors, and the results of
        // other commands such as the save itself, pass through untouched.
        if (command instanceof SmartReplyCommand && result instanceof CommandStatus.OK) {
            List<SmartReply> replies = new ArrayList<>();
            // The data is read as a list of strings, as SmartReplyCommand produces. An empty list
            // still queues a save, with no rows.
            for (Object reply : (List<?>) ((CommandStatus.OK<?>) result).getData()) {
                replies.add(new SmartReply(getLogin(), mMsgId, (String) reply));
            }
            addCommand(new SaveSmartReplyCommand(getContext(), replies));
        }
        return result;
    }
}
