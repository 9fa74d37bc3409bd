package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

/**
 * Removes files that were handed to other apps (the share directory, a database dump) once
 * they are no longer needed.
 */
public class ShareFilesCommand extends DeleteFilesCommand {

    public ShareFilesCommand(List<File> files) {
        super(new LinkedHashSet<>(files));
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
