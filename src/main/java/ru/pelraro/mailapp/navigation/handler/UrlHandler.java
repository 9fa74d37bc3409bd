package ru.pelraro.mailapp.navigation.handler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.navigation.NavigationResult;

/**
 * One rule for urls: a result for the urls it accepts, null for the others.
 */
public abstract class UrlHandler {

    @NonNull
    private final Context mContext;

    protected UrlHandler(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @Nullable
    public abstract NavigationResult resolve(@NonNull String url);
}
