/*
 * Reads a named asset as text on the "FILE_IO" executor and parses it into settings. The asset
 * name is the command's parameter. Reading and parsing run in that order, and a failure in either
 * step is logged and gives a null result instead of an exception. A successful result keeps both
 * the parsed config and the raw JSON text.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.config.dto.NamedSettingsImpl;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.SettingsParser;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.AssetUtils;

@LogConfig(logLevel = Level.D, logTag = "LoadEtalonConfiguration")
public class LoadEtalonConfigCommand extends Command<String, NamedSettings> {

    private static final Log LOG = Log.getLog(LoadEtalonConfigCommand.class);
    private final Context context;

    public LoadEtalonConfigCommand(Context context, String assetName) {
        super(assetName);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        // Runs on a single-command file IO executor rather than on the caller's thread.
        return executors.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    @Override
    protected NamedSettings onExecute(CommandExecutors executors) {
        return loadConfiguration(executors);
    }

    @Nullable
    protected NamedSettings loadConfiguration(CommandExecutors executors) {
        String json = readConfigurationText();
        // Covers both a read failure, which returns null, and an empty asset, and in either case
        // skips JSON parsing.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return parseConfiguration(json);
    }

    @Nullable
    private String readConfigurationText() {
        try {
            // getParams() is the asset name passed to the constructor.
            return AssetUtils.readAsString(context, getParams());
        } catch (IOException e) {
            LOG.e("Unable to read configuration from assets", e);
        }
        return null;
    }

    @Nullable
    private NamedSettings parseConfiguration(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A RequiredFieldException from the parser is caught below together with malformed
            // JSON.
            EmptySettingsConfig config = new SettingsParser(new ConfigParsingErrorReporter(context)).parse(jsonObject);
            return new NamedSettingsImpl(config, json);
        } catch (JSONException | RequiredFieldException e) {
            LOG.e("Unable to parse json configuration from assets", e);
        }
        return null;
    }
}
