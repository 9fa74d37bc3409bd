/*
 * A contract for adding one folder's sync to a command group and reporting its finished status
 * through Callback.
 */
package ru.pelraro.mailbox.content.update;

import ru.pelraro.mailbox.cmd.NotifyingCommandGroup;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public interface PushSyncExecutor {

    void syncFolder(LoadMailsParams<Long> params, NotifyingCommandGroup commandGroup, Callback callback);

    interface Callback {
        void onSyncCompleted(CommandStatus<?> status);
    }
}
