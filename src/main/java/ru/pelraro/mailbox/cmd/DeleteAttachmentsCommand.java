/*
 * Deletes two per-login directories named by AttachStorageManager. It runs on the FILE_IO single
 * executor and returns OK whatever the deletes did.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

/**
 * Removes the stored attachments of an account (the downloaded and the remote ones) when the
 * account is logged out.
 */
public class DeleteAttachmentsCommand extends Command<DeleteAttachmentsCommand.Params, CommandStatus<?>> {

    public DeleteAttachmentsCommand(Params params) {
        super(params);
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        AttachStorageManager storage = AttachStorageManager.from(getParams().mContext);
        String login = getParams().mLogin;
        // The downloaded-attachments directory is handled first, then the remote one. Each is
        // deleted together with its content.
        for (File dir : new File[]{storage.getAttachmentsDirectory(login), storage.getRemoteAttachmentsDirectory(login)}) {
            FileUtils.deleteRecursive(dir);
        }
        return new CommandStatus.OK<>();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    public static class Params {
        private final Context mContext;
        private final String mLogin;

        public Params(Context context, String login) {
            // Keeps the application context, so params held by a queued command keep no
            // shorter-lived context.
            mContext = context.getApplicationContext();
            mLogin = login;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode look only at the login, so params for the same account are
            // equal whatever context they carry. mLogin must not be null.
            return this == o || o instanceof Params && mLogin.equals(((Params) o).mLogin);
        }

        @Override
        public int hashCode() {
            return mLogin.hashCode();
        }
    }
}
