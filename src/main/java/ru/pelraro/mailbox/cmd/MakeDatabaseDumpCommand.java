package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Writes every table of the database to the dump file as tab-separated text: per table a line
 * with its name, a line with the column names, then one line per row. The response carries the
 * file as its object; a write failure is the response's error.
 */
public class MakeDatabaseDumpCommand extends DatabaseCommand<File, MailboxProfile, String> {

    private static final String TABLES_QUERY = "SELECT name FROM sqlite_master WHERE type = ? ORDER BY name";

    public MakeDatabaseDumpCommand(Context context, File dumpFile) {
        super(context, MailboxProfile.class, dumpFile);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        List<String> tables = new ArrayList<>();
        GenericRawResults<String[]> tableRows = dao.queryRaw(TABLES_QUERY, "table");
        for (String[] row : tableRows) {
            tables.add(row[0]);
        }
        try (Writer writer = new FileWriter(getParams())) {
            for (String table : tables) {
                writer.write(table + "\n");
                GenericRawResults<String[]> rows = dao.queryRaw("SELECT * FROM \"" + table + "\"");
                writer.write(join(rows.getColumnNames()));
                for (String[] row : rows) {
                    writer.write(join(row));
                }
                writer.write("\n");
            }
        } catch (IOException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
        return new AsyncDbHandler.CommonResponse<>((Object) getParams());
    }

    private static String join(String[] values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append('\t');
            }
            line.append(values[i] == null ? "" : values[i].replace('\t', ' ').replace('\n', ' '));
        }
        return line.append('\n').toString();
    }
}
