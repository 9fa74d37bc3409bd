package ru.pelraro.util.push;

/**
 * Updates the mail notifications in the status bar. The push kinds and actions carry the names
 * the configuration's push_types section uses for them.
 */
public interface NotificationUpdater {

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
