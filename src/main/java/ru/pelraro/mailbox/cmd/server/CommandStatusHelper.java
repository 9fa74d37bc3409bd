package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the mail service. Its answer comes in an envelope: {"status":..,"email":..,
 * "body":..} (api/v1) or [status, email, body] (cgi-bin); ResponseHandler reads the status from
 * it. The API (and so the session) comes from @Authorization; without one the request carries no
 * session. Also holds the status tests.
 */
public abstract class CommandStatusHelper<P, T> extends NetworkCommand<P, T> {

    static final String PREF_TRAFFIC_BYTES = "network_traffic_bytes";

    private TransferListener mTrafficListener;

    public CommandStatusHelper(Context context, P params) {
        super(context, params);
    }

    public CommandStatusHelper(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * True for an OK status (NOT_MODIFIED included).
     */
    public static boolean statusOK(Object status) {
        return status instanceof CommandStatus.OK;
    }

    /**
     * The login of the account the params are for, or null.
     */
    @Nullable
    public String getLogin() {
        Object params = getParams();
        if (params instanceof BaseParams && ((BaseParams) params).getMailboxContext() != null) {
            return ((BaseParams) params).getMailboxContext().getProfile().getLogin();
        }
        return null;
    }

    @Override
    public AuthCommandStatus getNoAuthInfo() {
        return new AuthCommandStatus("invalid_session", new AuthInfo(getLogin(), getApiInterface().getTokenType()), getAuthToken());
    }

    @Nullable
    @Override
    protected TransferListener getTrafficListener() {
        if (mTrafficListener == null) {
            mTrafficListener = onCreateTrafficListener(getContext());
        }
        return mTrafficListener;
    }

    @Nullable
    protected TrafficListener onCreateTrafficListener(Context context) {
        return null;
    }

    /**
     * Reads the status from the envelope; a body without one counts as ok.
     */
    public class ResponseHandler extends NetworkCommand<P, T>.ResponseDelegate {

        private String mContent;

        @Override
        protected String getResponseStatusImpl(String content) {
            mContent = content;
            try {
                String trimmed = content.trim();
                if (trimmed.startsWith("[")) {
                    return String.valueOf(new JSONArray(trimmed).get(0));
                } else if (trimmed.startsWith("{")) {
                    JSONObject object = new JSONObject(trimmed);
                    return object.has("status") ? String.valueOf(object.get("status")) : null;
                }
            } catch (JSONException e) {
                return null;
            }
            return null;
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            JSONObject body = getBody();
            return new CommandStatus.FOLDER_ACCESS_DENIED<>(body == null ? null : body.optLong("folder", -1));
        }

        @Override
        protected CommandStatus<?> onError(NetworkResponse response) {
            JSONObject body = getBody();
            String error = body == null ? "" : body.optString("error", body.optString("Error"));
            if ("folder_not_exist".equals(error)) {
                return new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(body.optLong("folder", -1));
            } else if ("message_not_exist".equals(error)) {
                return new MailCommandStatus.MESSAGE_NOT_EXIST<>(error);
            }
            return super.onError(response);
        }

        /**
         * The body of the envelope, when it is an object.
         */
        @Nullable
        protected JSONObject getBody() {
            if (mContent == null) {
                return null;
            }
            try {
                String trimmed = mContent.trim();
                if (trimmed.startsWith("[")) {
                    return new JSONArray(trimmed).optJSONObject(2);
                }
                return new JSONObject(trimmed).optJSONObject("body");
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Also an ok envelope whose body names an "Error" is a simple error carrying that text.
     */
    public class StatusResponseHandler extends ResponseHandler {

        @Override
        protected CommandStatus<?> onResponseOk(NetworkResponse response) {
            JSONObject body = getBody();
            if (body != null && body.optString("Error").length() > 0) {
                return new CommandStatus.SIMPLE_ERROR<>(body.optString("Error"));
            }
            return super.onResponseOk(response);
        }
    }

    /**
     * Hears the bytes a request sends and receives, as one count.
     */
    public abstract static class TrafficListener implements TransferListener {

        private final TrafficCounter mHelper;

        public TrafficListener(Context context) {
            mHelper = new TrafficCounter(context);
        }

        public abstract void onTraffic(long bytes);

        @Override
        public void onBytesSent(long bytes) {
            onTraffic(bytes);
        }

        @Override
        public void onBytesReceived(long bytes) {
            onTraffic(bytes);
        }

        @NonNull
        public TrafficCounter getHelper() {
            return mHelper;
        }
    }

    /**
     * The bytes the app has sent and received, kept in the preferences.
     */
    public static class TrafficCounter {

        private final Context mContext;

        public TrafficCounter(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public void reportTraffic(long bytes) {
            synchronized (TrafficCounter.class) {
                long total = getTraffic() + bytes;
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(PREF_TRAFFIC_BYTES, total).apply();
            }
        }

        public long getTraffic() {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(PREF_TRAFFIC_BYTES, 0L);
        }
    }
}
