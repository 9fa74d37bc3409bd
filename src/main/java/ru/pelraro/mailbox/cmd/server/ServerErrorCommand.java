package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import com.my.mail.R;

/**
 * A request whose refusals carry the server's reason: a 400 answer becomes an ERROR whose data is
 * a {@link Data} with the message to show and the server's error name.
 */
public abstract class ServerErrorCommand<P extends BaseParams, T> extends ServerCommand<P, T> {

    public ServerErrorCommand(Context context, P params) {
        super(context, params);
    }

    @Override
    protected NetworkCommand<P, T>.ResponseDelegate getCustomDelegate() {
        return new ServerErrorHandler();
    }

    /**
     * The message shown for a server error name.
     */
    protected int getDescription(String error) {
        if ("invalid_code".equals(error) || "invalid_captcha".equals(error)) {
            return R.string.invalid_code;
        } else if ("limit_exceeded".equals(error)) {
            return R.string.reg_err_network_limit_exceeded;
        } else if ("same_phone".equals(error)) {
            return R.string.change_phone_phone_same;
        }
        return R.string.unable_to_complete_request;
    }

    private class ServerErrorHandler extends ResponseHandler {

        @Override
        protected CommandStatus<?> onBadRequest(JSONObject content) {
            JSONObject body = content.optJSONObject("body");
            return toStatus(body);
        }

        @Override
        protected CommandStatus<?> onError(NetworkResponse response) {
            JSONObject body = getBody();
            if (body != null && body.has("error")) {
                return toStatus(body);
            }
            return super.onError(response);
        }

        private CommandStatus<?> toStatus(@Nullable JSONObject body) {
            String error = body == null ? "" : body.optString("error");
            return new CommandStatus.ERROR<>(new Data(getDescription(error), error));
        }
    }

    /**
     * Why the server refused: the message to show (a string resource) and the error name.
     */
    public static class Data {

        public final int description;
        public final String code;

        public Data(int description, String code) {
            this.description = description;
            this.code = code;
        }

        @Override
        public String toString() {
            return "ServerError{" + code + "}";
        }
    }
}
