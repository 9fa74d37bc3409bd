/*
 * Reads the data query parameter of a success URL, parses it as JSON into a money attachment and
 * passes that to the target; on a JSON error it calls the target's error method and logs the
 * error.
 */
package ru.pelraro.mailapp.webview.handlers;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.parser.AttachMoneyParser;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SuccessHandler", logLevel = Level.D)
public class SuccessHandler extends BaseUrlHandler<SuccessHandler.SuccessCallback> {
    private static final Log log = Log.getLog(SuccessHandler.class);

    public SuccessHandler(SuccessCallback target) {
        super(target);
    }

    @Override
    public void onUrlIntercepted(String url) {
        AttachMoneyParser.JsonParser moneyBuilder = new AttachMoneyParser.JsonParser();
        // getQueryParameter decodes the value and returns null when the parameter is absent.
        String data = Uri.parse(url).getQueryParameter("data");
        try {
            // Only JSONException is caught here; any other exception thrown by the parser
            // propagates to the caller.
            AttachMoney moneyAttach = moneyBuilder.parse(new JSONObject(data == null ? "" : data));
            // This runs only after parsing succeeds, so the target gets exactly one of the two
            // callbacks.
            getTarget().onMoneyAttached(moneyAttach);
        } catch (JSONException e) {
            getTarget().onParseError();
            log.e("error parsing money attach", e);
        }
    }

    @Override
    protected String getUrlPrefix() {
        return "internal-api://success";
    }

    public interface SuccessCallback {
        void onMoneyAttached(AttachMoney money);
        void onParseError();
    }
}
