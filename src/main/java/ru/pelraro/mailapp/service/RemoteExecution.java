/*
 * Maps intent action strings to commands that carry them out. Each constant pairs an action with a
 * RemoteCommand, and getExecutionByAction finds the constant for an action; only CHANGE_TRANSPORT
 * is defined.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;

public enum RemoteExecution {
    CHANGE_TRANSPORT("ru.pelraro.mailapp.ACTION_SET_TRANSPORT", new ChangeTransportRemoteCommand());

    private final String mAction;
    private final RemoteCommand mRemoteCommand;

    RemoteExecution(String action, RemoteCommand remoteCommand) {
        mAction = action;
        mRemoteCommand = remoteCommand;
    }

    public String getAction() {
        return mAction;
    }

    public void executeCommand(Context context, Intent intent) {
        mRemoteCommand.execute(context, intent);
    }

    /**
     * Linear scan over the constants. It returns null for an unmatched or null action, because
     * equals is called on the stored action string.
     */
    @Nullable
    public static RemoteExecution getExecutionByAction(String action) {
        for (RemoteExecution remote : values()) {
            if (remote.getAction().equals(action)) {
                return remote;
            }
        }
        return null;
    }

    public interface RemoteCommand extends Serializable {
        void execute(Context context, Intent intent);
    }
}
