/*
 * Creates and deletes notification channels through the system NotificationManager, only on API 26
 * and later; on older versions every method returns without doing anything. Each account gets a
 * channel whose id is the prefix plus its login and whose name is the login; errors share one
 * low-importance channel. NotificationHandler calls the init methods before posting, so the
 * channel exists when the notification is built.
 */
package ru.pelraro.util.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification channels of the app (Android 8+; nothing to do before): one channel of new
 * mail per account, and one for errors.
 */
public class NotificationChannelsCompat {

    static final String NEW_MESSAGE_CHANNEL_PREFIX = "new_message_";
    static final String ERROR_CHANNEL_ID = "errors";

    private final Context mContext;

    private NotificationChannelsCompat(Context context) {
        // Keeps the application context, so a stored instance does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static NotificationChannelsCompat from(Context context) {
        return new NotificationChannelsCompat(context);
    }

    public static String getNewMessageChannelId(String login) {
        // Example: login "a" gives "new_message_a". NotificationHandler uses the same id when
        // building the notification.
        return NEW_MESSAGE_CHANNEL_PREFIX + login;
    }

    public void initNewMessageUserChannel(String login) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run before every notification.
            NotificationChannel channel = new NotificationChannel(getNewMessageChannelId(login), login,
                    NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(channel);
        }
    }

    public void deleteNewMessageUserChannel(String login) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same id rule as init, so the account's login must be unchanged for the
            // deletion to hit the channel.
            getManager().deleteNotificationChannel(getNewMessageChannelId(login));
        }
    }

    public void initErrorChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(ERROR_CHANNEL_ID, ERROR_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
