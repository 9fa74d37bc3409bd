/*
 * Carries out navigation from an Activity. Intents start from it with the shared argument bundle
 * merged in, links open in a custom tab, and browser requests show a snackbar with the URL. Each
 * action is skipped when getContext returns null.
 */
package ru.pelraro.mailapp.navigation.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.util.SnackbarFactory;

public class ActivityNavigationContext extends NavigationCommand<Activity> {
    /**
     * One bundle lives as long as this object, so extras put into it reach every later intent
     * until they are removed.
     */
    private final Bundle mArguments = new Bundle();

    public ActivityNavigationContext(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * Extras added to every intent this context starts.
     */
    @NonNull
    public Bundle getArguments() {
        return mArguments;
    }

    @Override
    protected void launchIntent(@NonNull Intent intent) {
        // putExtras merges, so for a key present in both the intent and the bundle the bundle's
        // value wins.
        intent.putExtras(mArguments);
        Activity context = getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public void openInChromeTab(@NonNull String url) {
        Activity context = getContext();
        if (context != null) {
            CustomTabLauncher.create(url).open(context);
        }
    }

    @Override
    public void openInBrowser(String url) {
        Context context = getContext();
        if (context != null) {
            SnackbarFactory.SnackbarBuilder builder = SnackbarFactory.from(getContext()).builder().message(url);
            // The activity becomes the snackbar's listener only when it implements
            // SnackbarListener.
            if (context instanceof SnackbarListener) {
                builder.listener((SnackbarListener) context);
            }
            builder.show();
        }
    }
}
