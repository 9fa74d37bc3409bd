/*
 * Sends a message to the bounce endpoint and interprets its JSON array reply. The element at index
 * 2 decides the outcome. An object there is handed to the inherited OK handling, while an array's
 * first entry carries a status string that maps to OK, a simple error or a general error.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;

@ApiPath(value = {"cgi-bin", "bouncemsg"})
public class SendMailCommand extends SendMessageCommand {

    @Override
    protected ru.pelraro.mailbox.cmd.server.NetworkCommand.ResponseDelegate getCustomDelegate() {
        // A new handler is built on each call.
        return createResponseHandler();
    }

    public SendMailCommand(Context context, SendMailParameters source) {
        super(context, source);
    }

    @Override
    protected ResponseHandler createResponseHandler() {
        return new OkResponseHandler() {

            @Override
            protected CommandStatus<?> onResponseOk(NetworkResponse response) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getText());
                    // A reply with fewer than three elements throws JSONException here and ends as
                    // an ERROR.
                    Object o = jsonArray.get(2);
                    if (o instanceof JSONObject) {
                        return super.onResponseOk(response);
                    } else if (o instanceof JSONArray) {
                        jsonArray = jsonArray.getJSONArray(2);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // For example [x, y, [{"status":"SEND"}]] yields OK with the parsed
                        // response; a status containing Invalid address yields SIMPLE_ERROR
                        // carrying that text.
                        if ("SEND".equals(jsonObject.getString("status"))) {
                            return new CommandStatus.OK<>(parseResponse(response));
                        } else if (jsonObject.getString("status").contains("Invalid address")){
                            return new CommandStatus.SIMPLE_ERROR<>(jsonObject.getString("status"));
                        } else {
                            return new CommandStatus.ERROR<>(jsonObject.toString());
                        }
                    } else {
                        return new CommandStatus.ERROR<>("Unknown response " + response.getText());
                    }
                } catch (PostExecuteException e) {
                    return new CommandStatus.ERROR<>(e);
                } catch (JSONException e) {
                    return new CommandStatus.ERROR<>(e);
                }
            }
        };
    }

}
