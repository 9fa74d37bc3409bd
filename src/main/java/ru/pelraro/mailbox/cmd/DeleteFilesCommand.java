/*
 * Deletes a set of files on the CACHE_IO executor and reports OK once every file has been passed
 * to FileUtils.delete.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Set;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

public class DeleteFilesCommand extends Command<Set<File>, CommandStatus<?>> {
    @Override
    @Nullable
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        return deleteFiles(executors);
    }

    public DeleteFilesCommand(Set<File> params) {
        super(params);
        // NOT_EXECUTED stays the result until onExecute runs, so a command that never runs does
        // not look successful.
        setResult(new CommandStatus.NOT_EXECUTED<Object>());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("CACHE_IO");
    }

    @Nullable
    protected CommandStatus deleteFiles(CommandExecutors executors) {
        for (File file : getParams()) {
            FileUtils.delete(file);
        }
        // OK is returned whether or not each individual delete succeeded.
        return new CommandStatus.OK();
    }
}
