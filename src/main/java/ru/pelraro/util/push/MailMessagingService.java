package ru.pelraro.util.push;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The app's push service (Firebase Cloud Messaging, {@link PushType#GCM}). A new-mail push names
 * its message the way the notification table does (message_id, profile_id, folder_id, thread_id,
 * subject, sender, timestamp in seconds, has_attachments, thread_has_multiple_messages): it is
 * stored there and shown by {@link NotificationHandler}, unless "Notify of new mail" is off.
 */
@LogConfig(logLevel = Level.D, logTag = "MailMessagingService")
public class MailMessagingService extends FirebaseMessagingService {

    private static final Log LOG = Log.getLog(MailMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (TextUtils.isEmpty(data.get(NewMailPush.COL_NAME_MESSAGE_ID)) || TextUtils.isEmpty(data.get(NewMailPush.COL_NAME_PROFILE_ID))) {
            LOG.w("Push without a message: " + data.keySet());
            return;
        }
        if (!BaseSettingsActivity.isPushEnabled(this)) {
            LOG.d("Notify of new mail is off: push dropped");
            return;
        }
        NotificationHandler.from(this).onNewMailPush(createPush(data));
    }

    /**
     * The push transport takes the new token and the accounts' push settings go to the server
     * with it (the expired token's subscription ends there).
     */
    @Override
    public void onNewToken(String token) {
        ((MailApplication) getApplication()).updatePushTransport();
        SettingsUtil.sendSettingsAllAccounts(this);
    }

    private static NewMailPush createPush(Map<String, String> data) {
        NewMailPush push = new NewMailPush();
        push.setMessageId(data.get(NewMailPush.COL_NAME_MESSAGE_ID));
        push.setProfileId(data.get(NewMailPush.COL_NAME_PROFILE_ID));
        push.setFolderId(parseLong(data.get(NewMailPush.COL_NAME_FOLDER_ID)));
        push.setThreadId(data.get(NewMailPush.COL_NAME_THREAD_ID));
        push.setSubject(data.get(NewMailPush.COL_NAME_SUBJECT));
        push.setSender(data.get(NewMailPush.COL_NAME_SENDER));
        push.setTimestamp(TimeUnit.SECONDS.toMillis(parseLong(data.get(NewMailPush.COL_NAME_TIMESTAMP))));
        push.setHasAttachments(Boolean.parseBoolean(data.get(NewMailPush.COL_NAME_HAS_ATTACHMENTS)));
        push.setThreadHasMultipleMessages(Boolean.parseBoolean(data.get(NewMailPush.COL_NAME_THREAD_HAS_MULTIPLE_MESSAGES)));
        return push;
    }

    private static long parseLong(String value) {
        return TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
    }
}
