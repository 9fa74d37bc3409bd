package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;

/**
 * How long a message waits before it is sent. A smart reply picked from a notification waits the
 * configured send delay; everything else goes at once.
 */
public enum DelayResolver {

    DEFAULT {
        @Override
        public long resolve(Context context) {
            return 0;
        }
    },

    SMART_REPLY_CHOICE {
        @Override
        public long resolve(Context context) {
            Configuration configuration = ConfigurationRepository.from(context).getConfiguration();
            Configuration.NotificationSmartReplies settings = configuration == null ? null
                    : configuration.getNotificationSmartRepliesSettings();
            return settings == null ? 0 : Math.max(0, settings.getSendDelay());
        }
    };

    public abstract long resolve(Context context);
}
