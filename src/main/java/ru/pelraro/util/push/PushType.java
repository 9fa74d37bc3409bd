package ru.pelraro.util.push;

import android.content.Context;

/**
 * The push services the app can be built for, each with its factory. GCM is Firebase Cloud
 * Messaging: its messages arrive at {@link MailMessagingService}.
 */
public enum PushType {
    GCM(new PushFactory() {
        @Override
        public PushMessagesTransport createTransport(Context context) {
            return new PushMessagesTransport(context);
        }

        @Override
        public PushUpdater createUpdater(Context context) {
            return new PushUpdater(context);
        }
    });

    private final PushFactory mPushFactory;

    PushType(PushFactory pushFactory) {
        mPushFactory = pushFactory;
    }

    public PushFactory getPushFactory() {
        return mPushFactory;
    }
}
