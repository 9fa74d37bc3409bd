package ru.pelraro.util.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.pelraro.utils.Locator;

/**
 * Brings the push transport's token up to date with the instance id service. The next push
 * settings sync replaces a changed token on the server.
 */
public class PushUpdater {

    private final Context mContext;

    public PushUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    public void update() {
        Locator.from(mContext).locate(PushMessagesTransport.class).setToken(FirebaseInstanceId.getInstance().getToken());
    }
}
