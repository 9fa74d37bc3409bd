/*
 * Builds a debug archive as a chain of commands, each queued only after the previous one succeeds.
 * LocateDatabaseFilesCommand resolves the database file and a dump file by name, and
 * MakeDatabaseDumpCommand then writes the dump. After that, the entry list is filled and
 * MakeZipArchiveCommand runs with dbFile as its output; ShareFilesCommand comes last. The dbFile,
 * dumpFile and inputs fields carry state between these steps, and each successful step becomes the
 * group result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.FilterProvider;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.FilteringStrategy;
import ru.pelraro.util.log.Log;

public class DatabaseDumpArchiveCommand extends CommandGroup {

    private final Context context;
    /**
     * Constraints from the FilterProvider; each filtering entry gets its own copy of this list.
     */
    private final Collection<FilteringStrategy.Constraint> constraints;
    /**
     * Entries collected after the dump succeeds; this same list is handed to the zip command's
     * Params.
     */
    private final List<FileArchiver.ZipFileEntry> inputs;
    private final String dbName;
    private final AttachStorageManager storage;

    /**
     * Both set from the locate step's map: dbFile becomes the archive output, and dumpFile is the
     * dump target and the file shared at the end.
     */
    private File dbFile;
    private File dumpFile;

    public DatabaseDumpArchiveCommand(Context context, String dbName) {
        this(context, dbName, FilterProvider.getInstance());
    }

    /**
     * Takes the FilterProvider as a parameter; the public constructor passes the shared instance.
     */
    DatabaseDumpArchiveCommand(Context context, String dbName, FilterProvider filterProvider) {
        this.context = context;
        this.inputs = new ArrayList<>();
        this.dbName = dbName;
        this.storage = AttachStorageManager.from(context);
        // Locating both names first gives the later steps their File objects; nothing else is
        // queued until this step returns OK.
        addCommand(new LocateDatabaseFilesCommand(context, Arrays.asList(dbName, "db_dump.tsv")));
        this.constraints = filterProvider.getConstraints();
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T object = super.onExecuteCommand(command, executors);

        // A failed or unexpected status matches no branch, so nothing further is queued and the
        // group result stays the last successful step's status.
        if (command instanceof LocateDatabaseFilesCommand && object instanceof CommandStatus.OK) {
            handleDumpStatus(object);
            setResult(object);
        } else if (command instanceof MakeDatabaseDumpCommand && DatabaseCommand.statusOK(object)) {
            collectFromResponse(object);
            collectDatabaseFiles();
            collectConfigFiles();
            collectSharedPrefs();
            addZipCommand();
            setResult(object);
        } else if (command instanceof MakeZipArchiveCommand && object instanceof CommandStatus.OK) {
            addShareCommand();
            setResult(object);
        }

        return object;
    }

    private <T> void handleDumpStatus(T object) {
        // Unchecked cast: the OK status is taken to carry a map keyed by the requested names, and
        // a missing key yields a null file.
        Map<String, File> response = ((CommandStatus.OK<Map<String, File>>) object).getData();
        dbFile = response.get(dbName);
        dumpFile = response.get("db_dump.tsv");
        addCommand(new MakeDatabaseDumpCommand(context, dumpFile));
    }

    private void collectDatabaseFiles() {
        for (File file : listDatabaseFiles()) {
            addZipEntry(file);
        }
    }

    private void addZipCommand() {
        MakeZipArchiveCommand.Params params =
                new MakeZipArchiveCommand.Params(inputs, dbFile);
        addCommand(new MakeZipArchiveCommand(context, params));
    }

    private void collectConfigFiles() {
        addFileEntry(new File(getConfigPath(ConfigurationType.OMICRON)));
        addFileEntry(new File(getConfigPath(ConfigurationType.RB)));
    }

    private void collectSharedPrefs() {
        addZipEntry(new File(getSharedPrefsPath(context)));
    }

    private <T> void collectFromResponse(T object) {
        // The dump command's response object is the written dump file, added as a plain copy.
        File response = (File) ((AsyncDbHandler.CommonResponse<File, ?>) object).getObj();
        addFileEntry(response);
    }

    @NonNull
    private String getSharedPrefsPath(Context context) {
        // Goes up from the files directory to shared_prefs; for package p the path ends in
        // files/../shared_prefs/p_preferences.xml.
        return context.getFilesDir().getAbsolutePath() +
                "/../shared_prefs/" + context.getPackageName() + "_preferences.xml";
    }

    private String getConfigPath(ConfigurationType type) {
        return storage.getFilePath(type.getFileName());
    }

    private void addZipEntry(File file) {
        // Null or missing files are skipped without error; these entries go through the filtering
        // strategy, unlike addFileEntry's plain copies.
        if (file != null && file.exists()) {
            inputs.add(new FileArchiver.FilteringZipEntry(file, new ArrayList<FilteringStrategy.Constraint>(constraints)));
        }
    }

    private void addFileEntry(File file) {
        if (file != null && file.exists()) {
            inputs.add(new FileArchiver.FileCopyEntry(file));
        }
    }

    private File[] listDatabaseFiles() {
        // Log.commit() runs before the storage root is read; an IOException from resolving the
        // directory, or a null from listFiles, gives an empty array, so no storage files are
        // added.
        Log.commit();

        File[] files;
        try {
            File source = FileUtils.getDirectory(storage.getRootPath());
            files = source.listFiles();
        } catch (IOException e) {
            files = new File[0];
        }
        return files == null ? new File[0] : files;
    }

    private void addShareCommand() {
        // Only dumpFile is passed to the share step.
        addCommand(new ShareFilesCommand(Collections.singletonList(dumpFile)));
    }
}
