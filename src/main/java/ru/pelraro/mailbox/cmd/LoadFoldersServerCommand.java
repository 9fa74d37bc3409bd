package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * The server load a folder sync starts with: the mailbox load of the given folder, which also
 * stores the account's folder list. The folders it stores are the ones the sync goes on with
 * (see {@link LoadFoldersCommandBase}).
 */
public class LoadFoldersServerCommand extends MailboxLoadCommand {

    public LoadFoldersServerCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator, false);
    }
}
