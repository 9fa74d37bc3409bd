package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * The server load a thread sync on push runs: the thread list of the pushed folder, after which
 * the folders are reloaded (see {@link FolderThreadsLoadCommand}), so their counters follow the
 * push.
 */
public class ThreadsOnPushLoadCommand extends FolderThreadsLoadCommand {

    public ThreadsOnPushLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params, initiator);
    }
}
