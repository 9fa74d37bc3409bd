package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the push token this device is reached by. When the token changes, the previous one is
 * kept as the expired token until the server subscription has moved to the new one.
 */
@LogConfig(logLevel = Level.D, logTag = "PushMessagesTransport")
public class PushMessagesTransport {

    private static final Log LOG = Log.getLog(PushMessagesTransport.class);

    private static final String PREFS_NAME = "push_transport";
    private static final String KEY_TOKEN = "push_token";
    private static final String KEY_EXPIRED_TOKEN = "push_expired_token";

    private final SharedPreferences mPreferences;

    public PushMessagesTransport(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return mPreferences.getString(KEY_TOKEN, null);
    }

    public String getExpiredToken() {
        return mPreferences.getString(KEY_EXPIRED_TOKEN, null);
    }

    /**
     * Stores a new token; a different stored token becomes the expired one. An empty token is
     * ignored.
     */
    void setToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String current = getToken();
        if (token.equals(current)) {
            return;
        }
        LOG.d("Push token changed");
        SharedPreferences.Editor editor = mPreferences.edit().putString(KEY_TOKEN, token);
        if (!TextUtils.isEmpty(current)) {
            editor.putString(KEY_EXPIRED_TOKEN, current);
        }
        editor.apply();
    }

    /**
     * Forgets the tokens, so no subscription is requested until a new token is set.
     */
    public void unregister() {
        LOG.d("Unregister push transport");
        mPreferences.edit().remove(KEY_TOKEN).remove(KEY_EXPIRED_TOKEN).apply();
    }
}
