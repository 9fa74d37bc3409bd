/*
 * Declares the thread-removal request; its endpoint path, authorization scheme and log tag come
 * from annotations, and all request handling is inherited from BaseThreadCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ApiPath(value = {"api", "v1", "m", "threads", "remove"})
@Authorization(name = "TORNADO_MPOP", type = MailAuthorization.MailAuthorizationType.class)
@LogConfig(logLevel = Level.D, logTag = "RemoveThread")
public class RemoveThreadCommand extends BaseThreadCommand<ThreadPostBaseParams> {
    public RemoveThreadCommand(Context context, ThreadPostBaseParams params) {
        super(context, params);
    }
}
