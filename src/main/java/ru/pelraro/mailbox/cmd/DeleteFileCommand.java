package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collections;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

/**
 * Deletes one file or directory with its content.
 */
public class DeleteFileCommand extends DeleteFilesCommand {

    public DeleteFileCommand(File file) {
        super(Collections.singleton(file));
    }

    @Nullable
    @Override
    protected CommandStatus deleteFiles(CommandExecutors executors) {
        // Directories go with their content.
        for (File file : getParams()) {
            FileUtils.deleteRecursive(file);
        }
        return new CommandStatus.OK();
    }
}
