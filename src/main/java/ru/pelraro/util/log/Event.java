package ru.pelraro.util.log;

/**
 * Одна запись лога.
 */
public class Event {

    private final Level mLevel;
    private final String mTag;
    private final String mMessage;
    private final Throwable mThrowable;

    Event(Level level, String tag, String message, Throwable throwable) {
        mLevel = level;
        mTag = tag;
        mMessage = message;
        mThrowable = throwable;
    }

    Level getLevel() {
        return mLevel;
    }

    String getTag() {
        return mTag;
    }

    String getMessage() {
        return mMessage;
    }

    Throwable getThrowable() {
        return mThrowable;
    }

    Event withMessage(String message) {
        return new Event(mLevel, mTag, message, mThrowable);
    }
}
