/*
 * Carries out navigation from any Context, including one that is not an activity. Intents and
 * custom tabs start with FLAG_ACTIVITY_NEW_TASK, and browser requests show an application-context
 * snackbar with the URL. Each action does nothing when getContext returns null.
 */
package ru.pelraro.mailapp.navigation.launch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.util.SnackbarFactory;

public class ContextNotifier extends NavigationCommand<Context> {
    public ContextNotifier(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void launchIntent(@NonNull Intent intent) {
        Context context = getContext();
        if (context != null) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK;
            // without it the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void openInChromeTab(@NonNull String url) {
        Context context = getContext();
        if (context != null) {
            // The same new-task flag is passed to the custom tab launch, for the same reason as
            // for intents.
            CustomTabLauncher.create(url).withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).open(context);
        }
    }

    @Override
    public void openInBrowser(String url) {
        Context context = getContext();
        if (context != null) {
            SnackbarFactory.from(context).builder().message(url).forApplicationContext().show();
        }
    }
}
