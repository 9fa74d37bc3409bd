package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Takes threads out of spam: the server moves them back to the inbox.
 */
@ApiPath(value = {"api", "v1", "m", "threads", "nospam"})
@LogConfig(logLevel = Level.D, logTag = "NoSpamThread")
public class NoSpamThreadCommand extends BaseThreadCommand<ThreadPostBaseParams> {

    public NoSpamThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
