package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reports an unexpected state with its description to the error log under a tag, so it reaches
 * the log handlers and the log dumps.
 */
@LogConfig(logLevel = Level.E, logTag = "ErrorReporter")
public class ErrorReporter {

    private static final Log LOG = Log.getLog(ErrorReporter.class);

    private final Context mContext;
    private final String mTag;

    public ErrorReporter(Context context) {
        this(context, "assert");
    }

    private ErrorReporter(Context context, String tag) {
        mContext = context;
        mTag = tag;
    }

    public static ErrorReporter from(Context context, String tag) {
        return new ErrorReporter(context, tag);
    }

    public void report(String message, ErrorInfoBuilder info) {
        report(message, null, info);
    }

    public void report(String message, Throwable cause, ErrorInfoBuilder info) {
        String text = "[" + mTag + "] " + message + "\n" + (info == null ? "" : info.describe());
        if (cause == null) {
            LOG.e(text);
        } else {
            LOG.e(text, cause);
        }
    }
}
