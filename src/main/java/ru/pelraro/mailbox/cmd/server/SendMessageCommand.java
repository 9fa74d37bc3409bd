/*
 * Sends a mail message as a POST server request and turns the server's reply into a command
 * status. The response delegate is an OkResponseHandler, which reads the JSON reply and picks a
 * no-auth, simple-error or OK status. On success both that handler and onPostExecuteRequest get an
 * empty NoOpCommand through parseResponse. Bytes counted by the traffic listener are passed to the
 * status helper.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.NoOpCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath(value = {"cgi-bin", "sentmsg"})
@ServerCommandMarker
@Authorization(name = "LEGACY_MPOP", type = MailAuthorization.MailAuthorizationType.class)
@LogConfig(logLevel = Level.I, logTag = "SendMessage")
public class SendMessageCommand extends PostServerRequest {

    private static final Log log = Log.getLog(SendMessageCommand.class);

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        // The delegate comes from createResponseHandler, so a subclass can swap in its own handler
        // by overriding only that method.
        return createResponseHandler();
    }

    @Override
    protected Object onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        return parseResponse(response);
    }

    public SendMessageCommand(Context context, SendMailParameters params) {
        super(context, params);
    }

    protected CommandStatusHelper<SendMailParameters, NoOpCommand>.ResponseHandler createResponseHandler() {
        return new OkResponseHandler();
    }

    // Ignores the response body and returns a new NoOpCommand; the reply's content is checked only
    // in OkResponseHandler.
    protected NoOpCommand parseResponse(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        return new NoOpCommand();
    }

    @NonNull
    @Override
    protected CommandStatusHelper.TrafficListener onCreateTrafficListener(Context context) {
        return new CommandStatusHelper.TrafficListener(context) {
            @Override
            public void onTraffic(long bytes) {
                getHelper().reportTraffic(bytes);
            }
        };
    }

    /**
     * Checks that everything went well
     */
    class OkResponseHandler extends CommandStatusHelper<SendMailParameters, NoOpCommand>.StatusResponseHandler {
        /**
         * Expects the body to be a JSON array whose element at index 2 is an object carrying the
         * result flags. A nonzero ShowSecurityImage is checked first, so a reply with both that
         * flag and an Error text gives NO_AUTH rather than SIMPLE_ERROR. A missing or empty Error
         * falls through to OK. A body that isn't such an array, or has fewer than three elements,
         * throws JSONException and becomes ERROR.
         */
        @Override
        protected CommandStatus<?> onResponseOk(NetworkCommand.NetworkResponse response) {
            CommandStatus<?> status;
            try {
                final JSONArray jsonArray = new JSONArray(response.getText());
                final JSONObject resultInfo = jsonArray.getJSONObject(2);
                if (resultInfo.has("ShowSecurityImage") && resultInfo.getInt("ShowSecurityImage") != 0) {
                    status = new CommandStatus.NO_AUTH<>(SendMessageCommand.this.getNoAuthInfo());
                } else if (resultInfo.has("Error") && !TextUtils.isEmpty(resultInfo.getString("Error"))) {
                    status = new CommandStatus.SIMPLE_ERROR<>(resultInfo.getString("Error"));
                } else {
                    status = new CommandStatus.OK<>(SendMessageCommand.this.parseResponse(response));
                }
            } catch (NetworkCommand.PostExecuteException e) {
                status = new CommandStatus.ERROR<>(e);
            } catch (JSONException e) {
                status = new CommandStatus.ERROR<>(e);
            }
            return status;
        }
    }
}
