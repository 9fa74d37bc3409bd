package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

/**
 * Texts for the messages the server gives with a failed authorisation.
 */
public class AuthMessages {

    /**
     * A server message is shown as it came, trimmed; a missing one becomes the generic
     * "authorisation failed" text.
     */
    public static class Formatter {

        private final Context mContext;

        public Formatter(Context context) {
            mContext = context;
        }

        public String format(String message) {
            if (TextUtils.isEmpty(message) || TextUtils.isEmpty(message.trim())) {
                return mContext.getString(R.string.error_auth_failed);
            }
            return message.trim();
        }
    }
}
