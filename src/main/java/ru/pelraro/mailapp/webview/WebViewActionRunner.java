package ru.pelraro.mailapp.webview;

import android.app.Activity;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs code that sets up a WebView for an activity. It runs only while the activity is alive; when
 * the system WebView cannot be loaded (missing or being updated, which shows as a runtime
 * exception) the screen is closed instead of crashing the app.
 */
@LogConfig(logLevel = Level.D, logTag = "WebViewActionRunner")
public class WebViewActionRunner {

    private static final Log LOG = Log.getLog(WebViewActionRunner.class);

    private final Activity mActivity;

    public WebViewActionRunner(Activity activity) {
        mActivity = activity;
    }

    public void runAction(Runnable action) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException e) {
            LOG.e("WebView is not available", e);
            mActivity.finish();
        }
    }
}
