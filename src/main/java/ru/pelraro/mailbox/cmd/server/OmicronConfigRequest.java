/*
 * POST request to the api/v1/omicron/get path on the mail API host that fetches a settings config.
 * The response is decoded first. A code other than 200 goes to the error callback. A 200 body is
 * parsed as JSON into settings, and its hash, version and segment are saved to default shared
 * preferences. The result bundles the parsed settings with the raw text. The request runs on the
 * NETWORK single-command executor and attaches no session to the connection.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.config.ConfigParsingErrorReporter;
import ru.pelraro.config.dto.NamedSettings;
import ru.pelraro.config.dto.NamedSettingsImpl;
import ru.pelraro.mailapp.SettingsParser;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath(value = {"api", "v1", "omicron", "get"})
@LogConfig(logLevel = Level.D,
		logTag = "OmicronConfigurationRequest"
)
public class OmicronConfigRequest extends PostServerRequest<OmicronParams, NamedSettings> {

	private static final Log log = Log.getLog(OmicronConfigRequest.class);

	@NonNull
	@Override
	protected NamedSettings onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
		return parseSettings(response);
	}

	public OmicronConfigRequest(Context context, OmicronParams params) {
		// The application context goes to the host provider, and config_content is the key under
		// which it looks up the stored scheme and host.
		super(context, params, new MailApiHostProvider(context.getApplicationContext(), "config_content"));
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
		return executors.getSingleCommandExecutor("NETWORK");
	}

	@NonNull
	protected NamedSettings parseSettings(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
		try {
			String text = response.getText();
			JSONObject result = new JSONObject(text);
			EmptySettingsConfig config = new SettingsParser(new ConfigParsingErrorReporter(getContext())).parse(result);
			// Parsing finishes before this edit, so a malformed body or a missing required field
			// stores nothing. apply updates memory at once and writes to disk in the background.
			PreferenceManager.getDefaultSharedPreferences(getContext())
					.edit()
					.putString("omicron_config_hash", config.getOmicronConfigHash())
					.putString("omicron_config_version", config.getOmicronConfigVersion())
					.putString("omicron_segment", config.getSegment())
					.apply();
			return new NamedSettingsImpl(config, text);
		} catch (JSONException | RequiredFieldException e) {
			// JSON and required-field errors are both wrapped, so the command fails through the
			// post-execute path.
			throw new NetworkCommand.PostExecuteException(e);
		}
	}

	@Override
	protected ConnectionFactory getResponseProcessor(NetworkCommand.NetworkResponse netResponse, NetworkApi.ApiFactory apiFactory, NetworkCommand.ResponseDelegate delegate) {
		return new OmicronResponseProcessor(netResponse, delegate);
	}

	@Override
	protected void setUpSession(URLConnection urlConnection) throws NetworkCommand.BadSessionException {
	}

	private static class OmicronResponseProcessor extends ConnectionFactory {

		OmicronResponseProcessor(NetworkCommand.NetworkResponse netResponse, NetworkCommand<OmicronParams, NamedSettings>.ResponseDelegate delegate) {
			super(netResponse, delegate);
		}

		@Override
		public CommandStatus<?> process() {
			// The response is decoded before its status code is read, on both the error path and
			// the success path.
			getResponse().decode();
			// Only exactly 200 counts as success. Other 2xx codes also go to onError.
			if (getResponse().getStatusCode() != HttpURLConnection.HTTP_OK) {
				return getDelegate().onError(getResponse());
			}
			return getDelegate().onResponseOk(getResponse());
		}
	}
}
