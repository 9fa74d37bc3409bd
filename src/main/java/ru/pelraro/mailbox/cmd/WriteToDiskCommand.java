/*
 * Writes a serialized item to a file on the "FILE_IO" single-command executor. onExecute calls
 * write, which gets text from the subclass's serialize and passes it with the stored path to
 * writeTo. writeTo is an overridable step that sees only the path and the text. The Boolean result
 * is false when serialize returns null or the write fails.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Writes the serialized item to a file; the result tells whether the write succeeded. A null
 * serialization writes nothing and gives false.
 */
@LogConfig(logLevel = Level.D, logTag = "WriteToDiskCommand")
public abstract class WriteToDiskCommand<T> extends Command<WriteToDiskCommand.Params<T>, Boolean> {

    private static final Log LOG = Log.getLog(WriteToDiskCommand.class);

    public WriteToDiskCommand(String path, T item) {
        super(new Params<>(path, item));
    }

    @Nullable
    protected abstract String serialize(T item);

    @Override
    protected Boolean onExecute(CommandExecutors executors) {
        return write(executors);
    }

    protected Boolean write(CommandExecutors executors) {
        String data = serialize(getParams().getItem());
        // A null serialization returns before any file is opened, so the existing file stays
        // untouched.
        if (data == null) {
            return false;
        }
        return writeTo(getParams().getPath(), data);
    }

    protected boolean writeTo(String path, String data) {
        // FileOutputStream creates the file or truncates an existing one. try-with-resources
        // closes it, and an IOException from opening, writing or closing is logged and turns into
        // false.
        try (OutputStream out = new FileOutputStream(path)) {
            // The text is encoded as UTF-8; for example, "é" takes two bytes.
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LOG.e("Unable to write " + path, e);
            return false;
        }
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    public static class Params<T> {
        private final String mPath;
        private final T mItem;

        public Params(String path, T item) {
            mPath = path;
            mItem = item;
        }

        public String getPath() {
            return mPath;
        }

        public T getItem() {
            return mItem;
        }
    }
}
