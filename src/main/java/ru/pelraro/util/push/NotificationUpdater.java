package ru.pelraro.util.push;

/**
 * Updates the mail notifications in the status bar. The push kinds and actions carry the names
 * the configuration's push_types section uses for them.
 */
public interface NotificationUpdater {

    /**
     * Removes the account's group notification.
     */
    void hideSummaryNotification(String account);

    /**
     * Removes the notifications of the deleted pushes and redraws the remaining ones of the
     * account.
     */
    void updateNotificationsBar(String account, java.util.List<NewMailPush> deleted, boolean silently);

    /**
     * Removes the notifications of the deleted pushes only.
     */
    void updateNotificationBarSilently(String account, java.util.List<NewMailPush> deleted);

    enum PushMessageType {
        SINGLE_MESSAGE("single_message");

        private final String mConfigurationName;

        PushMessageType(String configurationName) {
            mConfigurationName = configurationName;
        }

        public String getConfigurationName() {
            return mConfigurationName;
        }
    }

    enum PushAction {
        REPLY("reply");

        private final String mConfigurationName;

        PushAction(String configurationName) {
            mConfigurationName = configurationName;
        }

        public String getConfigurationName() {
            return mConfigurationName;
        }
    }
}
