/*
 * Parses a configuration file read from disk into settings, wrapping the parsed config together
 * with its raw JSON. The file path is the command parameter, and the base file-read command passes
 * the text to parseData. Malformed JSON or a RequiredFieldException is logged and turned into a
 * null result.
 */
package ru.pelraro.config;

import android.content.Context;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.config.dto.NamedSettingsImpl;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.SettingsParser;
import ru.pelraro.mailbox.cmd.FileReadCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ReadConfigurationFromDiskCommand")
public class ReadConfigurationFromDiskCommand extends FileReadCommand<String, NamedSettings> {

    private static final Log LOG = Log.getLog(ReadConfigurationFromDiskCommand.class);
    private Context context;

    public ReadConfigurationFromDiskCommand(Context context, String path) {
        super(path);
        this.context = context;
    }

    @Override
    @Nullable
    protected NamedSettings parseData(String json) {
        // Delegates to the protected parse step, so a subclass can change parsing without touching
        // the read hook.
        return parseConfiguration(json);
    }

    @Nullable
    protected NamedSettings parseConfiguration(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Follows the same parse path as the asset loader; only the log message differs.
            EmptySettingsConfig config = new SettingsParser(new ConfigParsingErrorReporter(context)).parse(jsonObject);
            return new NamedSettingsImpl(config, json);
        } catch (JSONException | RequiredFieldException e) {
            LOG.e("Unable to parse json configuration from disk", e);
        }
        return null;
    }
}
