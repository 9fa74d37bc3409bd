package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Gives the files of the debug data (the archive, the dump) their places in the share directory,
 * so they can be shared once written. The result is OK with the files by the names given, or
 * ERROR when the directory cannot be made. A file left from an earlier run is deleted.
 */
public class LocateDatabaseFilesCommand extends Command<List<String>, CommandStatus<?>> {

    private final Context mContext;

    public LocateDatabaseFilesCommand(Context context, List<String> fileNames) {
        super(fileNames);
        mContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        File dir = AttachStorageManager.from(mContext).getShareDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return new CommandStatus.ERROR<>();
        }
        Map<String, File> files = new HashMap<>();
        for (String name : getParams()) {
            File file = new File(dir, name);
            if (file.exists()) {
                file.delete();
            }
            files.put(name, file);
        }
        return new CommandStatus.OK<>(files);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }
}
