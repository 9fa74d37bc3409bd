/*
 * Registry that maps a send type and reason pair to a factory building the command group for that
 * send. addFactory registers a factory, and a later registration for the same pair replaces the
 * earlier one. getFactory looks the pair up and throws when nothing is registered.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;

public class SendCommandFactoryBuilder {
    /**
     * Keys are Pair values, so lookups match on the equality of both elements rather than on the
     * identity of the Pair object.
     */
    private final Map<Pair<SendMessageType, SendMessageReason>, SendCommandFactory> mFactories = new HashMap<>();

    public void addFactory(SendMessageType sendMessageType, SendMessageReason sendMessageReason, SendCommandFactory factory) {
        final Pair<SendMessageType, SendMessageReason> pair = new Pair<>(sendMessageType, sendMessageReason);
        mFactories.put(pair, factory);
    }

    public SendCommandFactory getFactory(SendMessageType sendMessageType, SendMessageReason sendMessageReason) {
        final Pair<SendMessageType, SendMessageReason> pair = new Pair<>(sendMessageType, sendMessageReason);
        final SendCommandFactory commandFactory = mFactories.get(pair);
        if (commandFactory == null) {
            // An unregistered combination fails here at lookup instead of returning null to the
            // caller.
            throw new UnsupportedOperationException("Operation is not supported");
        }
        return commandFactory;
    }

    /**
     * Builds the command group for one send from the mailbox context, the message params and a
     * listener for attachment upload progress.
     */
    public interface SendCommandFactory {
        CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener);
    }
}
