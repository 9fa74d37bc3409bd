/*
 * Zips a list of entries into one output file on the FILE_IO executor. The resulting file is
 * registered with AttachStorageManager and returned in an OK status. An IOException is logged and
 * returned inside an ERROR status. Params holds the output file and entries and compares by both.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "MakeZipArchiveCommand", logLevel = Level.D)
class MakeZipArchiveCommand extends Command {

    private static final Log log = Log.getLog(MakeZipArchiveCommand.class);

    private final Context context;
    private final FileArchiver zipper;

    MakeZipArchiveCommand(Context context, Params params) {
        super(params);
        this.context = context;
        this.zipper = new FileArchiver();
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        return createArchive(executors);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Uses the single-command executor keyed FILE_IO instead of whatever the base class would
        // pick.
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    protected CommandStatus<?> createArchive(CommandExecutors executors) {
        try {
            // The path is registered only after zipFiles returns without an IOException, so a
            // failed archive is never registered.
            File file = zipper.zipFiles(((Params) getParams()).output, ((Params) getParams()).inputs);
            Locator.from(context).locate(AttachStorageManager.class).registerFile(file.getPath());
            return new CommandStatus.OK<>(file);
        } catch (IOException e) {
            log.e("Exception during debug info collection", e);
            return new CommandStatus.ERROR<>(e);
        }
    }

    /**
     * Value holder passed to super(params); equals and hashCode both use output and inputs with
     * null checks, so equal file plus equal list means equal Params.
     */
    public final static class Params {
        private final File output;
        private final List<FileArchiver.ZipFileEntry> inputs;

        public Params(List<FileArchiver.ZipFileEntry> inputs, File output) {
            this.output = output;
            this.inputs = inputs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if (output != null ? !output.equals(params.output) : params.output != null) return false;
            return inputs != null ? inputs.equals(params.inputs) : params.inputs == null;

        }

        @Override
        public int hashCode() {
            int result = output != null ? output.hashCode() : 0;
            result = 31 * result + (inputs != null ? inputs.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Lists each entry's toString, joined by commas.
            return "{ mOutput: " + this.output + ", mInputs: " +
                TextUtils.join(",", this.inputs) + "}";
        }
    }
}
