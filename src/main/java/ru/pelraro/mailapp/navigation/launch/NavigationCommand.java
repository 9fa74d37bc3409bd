package ru.pelraro.mailapp.navigation.launch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * The target a navigation result is applied to. It holds its context weakly: once the context is
 * gone every action is a no-op.
 */
public abstract class NavigationCommand<T extends Context> {

    private final WeakReference<T> mContext;

    protected NavigationCommand(@NonNull T context) {
        mContext = new WeakReference<>(context);
    }

    @Nullable
    protected T getContext() {
        return mContext.get();
    }

    public void startActivity(@NonNull Intent intent) {
        launchIntent(intent);
    }

    public void showMessage(@NonNull String message) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    protected abstract void launchIntent(@NonNull Intent intent);

    public abstract void openInChromeTab(@NonNull String url);

    public abstract void openInBrowser(String url);
}
