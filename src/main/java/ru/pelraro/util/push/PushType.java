package ru.pelraro.util.push;

/**
 * The push services the app can be built for, each with its factory.
 */
public enum PushType {
    GCM(new PushFactory() {
    });

    private final PushFactory mPushFactory;

    PushType(PushFactory pushFactory) {
        mPushFactory = pushFactory;
    }

    public PushFactory getPushFactory() {
        return mPushFactory;
    }
}
