/*
 * Turns a path into a parsed result on the FILE_IO executor. onExecute loads the bytes and decodes
 * them as UTF-8, and the subclass's parseData gives them meaning.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads a whole UTF-8 file, the path being the params, and hands its text to parseData. A missing
 * or unreadable file gives null without calling parseData.
 */
@LogConfig(logLevel = Level.D, logTag = "FileReadCommand")
public abstract class FileReadCommand<P extends String, R> extends Command<P, R> {

    private static final Log LOG = Log.getLog(FileReadCommand.class);

    public FileReadCommand(P path) {
        super(path);
    }

    @Nullable
    protected abstract R parseData(String data);

    @Override
    @Nullable
    protected R onExecute(CommandExecutors executors) {
        File file = new File(getParams());
        // isFile is false for a directory as well, so a directory path also gives null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized once, from the length found when the file is opened.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // A single read may return fewer bytes than asked for, so reading loops until the
            // buffer is full or the stream ends early. Only the bytes actually read are decoded.
            // Example: a 10-byte file read as 6 and then 4 bytes ends with read = 10.
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return parseData(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.e("Unable to read " + file, e);
            return null;
        }
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }
}
