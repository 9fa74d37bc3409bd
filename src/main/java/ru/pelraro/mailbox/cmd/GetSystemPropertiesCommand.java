/*
 * Builds a short text report of the device maker and model, the Android release with its API
 * level, and the app's version name and code, then returns it inside an OK status; the command
 * takes no params.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Describes the device and the app build in a few lines of text (for a support letter); OK
 * holds the text.
 */
public class GetSystemPropertiesCommand extends Command<Void, CommandStatus<?>> {

    private final Context mContext;

    public GetSystemPropertiesCommand(Context context) {
        super(null);
        // The application context outlives any activity passed in, so a queued command keeps no
        // activity alive.
        mContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        StringBuilder properties = new StringBuilder()
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        try {
            // If the package lookup throws, the report gets an "App: unknown" line and the command
            // still returns OK.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            properties.append("App: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            properties.append("App: unknown\n");
        }
        return new CommandStatus.OK<>(properties.toString());
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }
}
