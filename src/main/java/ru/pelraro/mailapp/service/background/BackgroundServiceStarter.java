package ru.pelraro.mailapp.service.background;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts a service from the background. From Android O on a plain start is refused while the app
 * is in the background; then the service is started as a foreground service.
 */
@LogConfig(logTag = "BackgroundServiceStarter", logLevel = Level.D)
public class BackgroundServiceStarter {

    private static final Log log = Log.getLog(BackgroundServiceStarter.class);

    private final int mSdkVersion;

    public BackgroundServiceStarter(int sdkVersion) {
        mSdkVersion = sdkVersion;
    }

    /**
     * The callback is always called once, also when the start failed.
     */
    public void start(@NonNull Context context, @NonNull Intent intent, @NonNull StartCallback callback) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (mSdkVersion >= Build.VERSION_CODES.O) {
                log.d("Background start refused, starting as foreground service " + intent.getComponent());
                startForeground(context, intent);
            } else {
                log.e("Unable to start service " + intent.getComponent(), e);
            }
        } catch (SecurityException e) {
            log.e("Unable to start service " + intent.getComponent(), e);
        } finally {
            callback.onComplete();
        }
    }

    private void startForeground(Context context, Intent intent) {
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException e) {
            log.e("Unable to start foreground service " + intent.getComponent(), e);
        }
    }
}
