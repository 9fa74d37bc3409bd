/*
 * Sets a custom user agent on a WebView and, once attached, removes the page's service workers
 * after each load so the page can be reloaded once. attach registers this object as a
 * page-finished listener, creating a client if none was given, and exposes a JavaScript bridge.
 * onPageLoaded runs a script that unregisters the workers and reports their scopes through that
 * bridge. A persisted "key_refresh_page" flag allows one reload of a mail-host page whose worker
 * scope was found, and is then cleared. setUserAgent, and setWebViewClient if used, must be called
 * before attach.
 */
package ru.pelraro.mailapp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UserAgentConfigurator", logLevel = Level.D)
public class UserAgentConfigurator implements ListeningWebViewClient.PageFinishedListener {

    private static final Log LOG = Log.getLog(UserAgentConfigurator.class);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView webView;
    private final SharedPreferences preferences;
    private final boolean enabled;
    private boolean refreshPending;
    @Nullable
    private ListeningWebViewClient webViewClient;
    private boolean userAgentSet;

    public UserAgentConfigurator(WebView webView, SharedPreferences preferences, boolean enabled) {
        this.webView = webView;
        this.preferences = preferences;
        this.enabled = enabled;
        // Read once at construction, so a flag changed later by other code is not seen by this
        // instance.
        this.refreshPending = preferences.getBoolean("key_refresh_page", false);
    }

    public void setUserAgent(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
        userAgentSet = true;
    }

    public void setWebViewClient(@NonNull ListeningWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    public void attach() {
        // Does nothing when disabled or before setUserAgent, so calling attach too early leaves
        // the page unhooked for good.
        if (!enabled || !userAgentSet) {
            return;
        }

        if (webViewClient == null) {
            webViewClient = new ListeningWebViewClient();
            webView.setWebViewClient(webViewClient);
        }
        webViewClient.addListener(this);

        // The injected script calls back through this exact name, so the two must match.
        webView.addJavascriptInterface(new JavaScriptInterface(), "AndroidMailAppInterface");
    }

    @Override
    public void onPageLoaded(String url) {
        if(userAgentSet) {
            // Unregisters all service workers and reports their scopes back to the app
            webView.evaluateJavascript("navigator.serviceWorker.getRegistrations().then(function(registrations) {\n" +
                    "    var serviceWorkerScopes = [];\n" +
                    "    for (let registration of registrations) {\n" +
                    "        registration.unregister();\n" +
                    "        serviceWorkerScopes.push(registration.scope);\n" +
                    "    }\n" +
                    "    if (serviceWorkerScopes.length > 0) {\n" +
                    "        AndroidMailAppInterface.onServiceWorkerUnregistered(window.location.href, JSON.stringify(serviceWorkerScopes));\n" +
                    "    }\n" +
                    "});", null);
        }
    }

    @Keep
    public class JavaScriptInterface {
        @JavascriptInterface
        public void onServiceWorkerUnregistered(final String href, String serviceWorkerScopes) {
            // Bridge calls arrive off the main thread, so the reload below is posted to the
            // main-looper handler, where WebView calls must run.
            if (refreshPending) {
                try {
                    JSONArray scopesJson = new JSONArray(serviceWorkerScopes);
                    boolean containsMailDomainScope = false;
                    // Stops at the first https scope on the mail host.
                    for (int i = 0; i < scopesJson.length() && !containsMailDomainScope; i++) {
                        String scope = scopesJson.getString(i);
                        containsMailDomainScope = isMailDomainUrl(scope);
                    }
                    if (containsMailDomainScope && isMailDomainUrl(href)) {
                        // Clearing both the field and the stored flag limits this to one reload,
                        // even across restarts.
                        refreshPending = false;
                        preferences.edit().putBoolean("key_refresh_page", false).apply();
                        // Reloads the reported page after 500 ms.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(href);
                            }
                        }, 500);
                    }
                } catch (JSONException e) {
                    LOG.e("Unable to parse worker scopes", e);
                }
            }
        }
    }

    /**
     * Both the scheme and the host must match exactly, ignoring case, so an http URL or a
     * subdomain of the host returns false.
     */
    private static boolean isMailDomainUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "e.pelraro.ru".equalsIgnoreCase(uri.getHost());
    }

}
