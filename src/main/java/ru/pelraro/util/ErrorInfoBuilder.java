/*
 * Builds the description sent with an error report. Each piece writes its lines into a shared
 * StringBuilder through appendTo, and describe() runs that on a new builder and returns the text.
 * combine nests pieces, so build(context) gives the app line followed by the device line.
 * Factories such as text and appInfo build their string when called, not when describe() runs.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * A piece of the description sent with an error report. The pieces are built with the static
 * factories and joined with {@link #combine}.
 */
public abstract class ErrorInfoBuilder {

    protected abstract void appendTo(StringBuilder out);

    public String describe() {
        StringBuilder out = new StringBuilder();
        appendTo(out);
        return out.toString();
    }

    public static ErrorInfoBuilder text(final String text) {
        return new ErrorInfoBuilder() {
            @Override
            protected void appendTo(StringBuilder out) {
                // Each line ends in a newline, so combined pieces stay one per line and the whole
                // description ends with a newline.
                out.append(text).append('\n');
            }
        };
    }

    public static ErrorInfoBuilder combine(final ErrorInfoBuilder... parts) {
        return new ErrorInfoBuilder() {
            @Override
            protected void appendTo(StringBuilder out) {
                // Pieces are appended in argument order; with no arguments, combine gives an empty
                // string.
                for (ErrorInfoBuilder part : parts) {
                    part.appendTo(out);
                }
            }
        };
    }

    /**
     * The result of a failed command.
     */
    public static ErrorInfoBuilder fromResult(Object result) {
        // String concatenation turns a null result into "Result: null".
        return text("Result: " + result);
    }

    public static ErrorInfoBuilder appInfo(Context context) {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "1.2" with versionCode 12 gives "1.2 (12)" after the
            // package name.
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // The app line is still produced, with the package name and "unknown".
            version = "unknown";
        }
        return text("App: " + context.getPackageName() + " " + version);
    }

    public static ErrorInfoBuilder deviceInfo(Context context) {
        return text("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * The standard description: app and device.
     */
    public static ErrorInfoBuilder build(Context context) {
        return combine(appInfo(context), deviceInfo(context));
    }
}
