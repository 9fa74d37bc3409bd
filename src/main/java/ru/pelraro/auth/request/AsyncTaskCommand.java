/*
 * Runs authentication requests as network commands on the "NETWORK" single-command executor, and
 * supplies the host, API factory, response-status parsing and a request listener that does
 * nothing. Subclasses supply the params and result type. The API factory decides a response's
 * status from its JSON body, and the host provider is chosen from the command's resource ids. A
 * static helper reads a named cookie out of a connection's Set-Cookie headers.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.registration.config.RegistrationConstants;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandInfo;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ConnectionFactory;
import ru.pelraro.mailbox.cmd.server.ConnectionFactoryImpl;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.NetworkApi;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.SimpleConnectionFlags;
import ru.pelraro.util.log.Constraints;
import ru.pelraro.util.log.Formats;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AsyncTaskCmd")
public abstract class AsyncTaskCommand<P, T> extends NetworkCommand<P, T> {

    private static final Log LOG = Log.getLog(AsyncTaskCommand.class);

    /**
     * Appended to the cookie name to form a whole-string pattern: optional spaces, "=", optional
     * spaces, the shortest value up to the first ";", then anything. For name "sid", "sid=abc;
     * Path=/" yields "abc", while "sid=abc" with no ";" does not match.
     */
    private static final String COOKIE_REGEX = "\\s*=\\s*(.*?);.*?";

    public AsyncTaskCommand(Context context, P params) {
        super(context, params);
    }

    public AsyncTaskCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Nullable
    protected static String extractCookieInternal(String setCookie, String cookieName) {
        Matcher matcher = Pattern.compile(cookieName + COOKIE_REGEX).matcher(setCookie);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns the value from the first Set-Cookie header whose cookie matches the name, or null
     * when no header matches or neither header key is present. Before it is logged, the value is
     * registered as a log constraint for the given formats, and formats[0] must exist.
     */
    static String extractCookie(HttpURLConnection urlConnection, String cookieName, Formats.ParamFormat... formats) {
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        List<String> cookies = null;
        // Only these two key spellings are checked, and "Set-cookie" wins when both are present.
        if (headerFields.containsKey("Set-cookie")) {
            cookies = urlConnection.getHeaderFields().get("Set-cookie");
        } else if (headerFields.containsKey("set-cookie")) {
            cookies = urlConnection.getHeaderFields().get("set-cookie");
        } else {
            LOG.w("neither Set-cookie or set-cookie headers exist in connection");
        }
        if (cookies != null) {
            for (String cookie : cookies) {
                String cookieValue = extractCookieInternal(cookie, cookieName);
                if (cookieValue != null) {
                    Log.addConstraint(Constraints.newFormatViolationConstraint(cookieValue, formats));
                    LOG.d("extract cookie " + formats[0].getFormattedMsg(cookieValue));
                    return cookieValue;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }

    @Override
    protected HostProvider createHostProvider(CommandInfo commandInfo) {
        SimpleConnectionFlags simpleConnectionFlags = new SimpleConnectionFlags(commandInfo.secure(), commandInfo.production(), commandInfo.sandbox());
        if (commandInfo.schemeResId() != 0 && commandInfo.hostResId() != 0) {
            return new PreferenceHostProvider(getContext(), commandInfo.name(), commandInfo.schemeResId(), commandInfo.hostResId(), null, simpleConnectionFlags);
        } else {
            return new PreferenceHostProvider(getContext(), commandInfo.name(), commandInfo.fallbackSchemeResId(), commandInfo.fallbackHostResId(), null, simpleConnectionFlags);
        }
    }

    @Override
    protected NetworkApi.ApiInterface getApiInterface() {
        return new AuthApiInterface();
    }

    @Override
    public AuthCommandStatus getNoAuthInfo() {
        return null;
    }

    /**
     * Gives the auth API factory and no token type.
     */
    public static class AuthApiInterface implements NetworkApi.ApiInterface {
        @Override
        public NetworkApi.ApiFactory getApiFactory() {
            return new AuthApiFactory();
        }

        @Override
        public String getTokenType() {
            return null;
        }
    }

    public static class AuthApiFactory implements NetworkApi.ApiFactory {

        @Override
        public ConnectionFactory createConnectionFactory(NetworkCommand.NetworkResponse response, NetworkCommand.ResponseDelegate delegate) {
            return new ConnectionFactoryImpl(response, delegate);
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command) {
            // The status is the first element of a JSON array answer; a JSON object answer is OK
            // unless it holds "error". The command must not be null.
            return Objects.requireNonNull(command).new ResponseDelegate() {
                @Override
                protected String getResponseStatusImpl(String content) {
                    return AuthApiFactory.getResponseStatus(content);
                }

                @Override
                protected CommandStatus<?> onFolderAccessDenied() {
                    return new CommandStatus.ERROR<>();
                }
            };
        }

        @Override
        public NetworkApi.RequestListener createRequestListener(NetworkCommand command) {
            return new NoOpRequestListener();
        }

        /**
         * Reads the status from the trimmed body. "[200,{}]" gives "200" and "[\"x\"]" gives "x".
         * A JSON object gives "-1" if it has an "error" key and "200" if not, so "{}" gives "200".
         * Text that fails to parse, including an empty body, gives "-1". The content must not be
         * null, because trim() is called before the try can catch anything.
         */
        static String getResponseStatus(String content) {
            try {
                String trimmed = content.trim();
                if (trimmed.startsWith("[")) {
                    return String.valueOf(new JSONArray(trimmed).get(0));
                }
                return new JSONObject(trimmed).has("error") ? "-1" : "200";
            } catch (JSONException e) {
                return "-1";
            }
        }

        @Override
        public HostProvider createHostProvider(Context context) {
            Bundle args = new Bundle();
            args.putSerializable("deviceInfo", new RegDeviceInfo(context));
            return new PreferenceHostProvider(context, "registration", RegistrationConstants.REGISTRATION_HOST_PREF_KEY, RegistrationConstants.REGISTRATION_DEFAULT_HOST, args);
        }

        @Override
        public Command<?, CommandStatus<?>> createCommand(Context context, String prefsKey) {
            return null;
        }
    }

    /**
     * Leaves the URL and the connection unchanged.
     */
    public static class NoOpRequestListener implements NetworkApi.RequestListener {
        @Override
        public void onPrepareUrl(Uri.Builder params) throws NetworkCommand.BadSessionException {

        }

        @Override
        public void onPrepareConnection(URLConnection conn) throws NetworkCommand.BadSessionException {

        }
    }
}
