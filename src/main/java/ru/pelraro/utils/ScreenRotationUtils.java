package ru.pelraro.utils;

import android.os.Build;

/**
 * Whether the app can hold the screen in one orientation on this device.
 */
public final class ScreenRotationUtils {

    private ScreenRotationUtils() {
    }

    /**
     * The screen rotation setting is offered only where the system lets an app lock the
     * current orientation ({@code SCREEN_ORIENTATION_LOCKED}, Android 4.3 on); before that the
     * rotation stays as the system has it.
     */
    public static boolean isRotationLocked() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * The platform level the device runs, which the level checks here compare against.
     */
    public static int getDefault() {
        return Build.VERSION.SDK_INT;
    }
}
