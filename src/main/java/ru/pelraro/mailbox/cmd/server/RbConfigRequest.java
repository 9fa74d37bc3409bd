/*
 * Turns the RB server's answer into NamedSettings. SettingsParser reads the body as JSON and
 * reports problems through a ConfigParsingErrorReporter built on the command's context; the parsed
 * config is then wrapped with the raw text. Malformed JSON or a missing required field becomes a
 * PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import com.my.mail.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.ConfigParsingErrorReporter;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.config.dto.NamedSettingsImpl;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.SettingsParser;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Fetches the configuration part kept on the RB server for a slot; the answer has the form the
 * omicron configuration has.
 */
@CommandInfo(requiresAuth = false, requiresSession = false, requiresPlatformParams = false, name = "rb", schemeResId = R.string.rb_default_scheme, hostResId = R.string.rb_default_host)
@ApiPath(value = {"mobile"})
@LogConfig(logLevel = Level.D, logTag = "RbConfigRequest")
public class RbConfigRequest extends CommandStatusHelper<RbParams, NamedSettings> {

    public RbConfigRequest(Context context, RbParams params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected NamedSettings onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        try {
            // The body is read once and used twice, for parsing and as the stored text.
            String text = response.getText();
            EmptySettingsConfig config = new SettingsParser(new ConfigParsingErrorReporter(getContext())).parse(new JSONObject(text));
            // The raw text is kept beside the parsed config so both travel together in the result.
            return new NamedSettingsImpl(config, text);
        } catch (JSONException | RequiredFieldException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
