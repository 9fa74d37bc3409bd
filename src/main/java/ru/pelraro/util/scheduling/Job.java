package ru.pelraro.util.scheduling;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Work handed to the {@link JobDispatcher}: when its conditions hold the dispatcher runs the
 * command the job creates. Jobs with the same name replace one another when asked to.
 */
public abstract class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mName;

    public Job(String name) {
        mName = name;
    }

    String getName() {
        return mName;
    }

    protected abstract Command<?, CommandStatus<?>> createCommand(Context context);
}
