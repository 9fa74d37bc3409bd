package ru.pelraro.mailapp.navigation.segue;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.handler.UrlHandler;

/**
 * A way out of the app for a kind of url: its handlers are asked in order, the first result wins.
 */
public class Segue {

    @NonNull
    private final Context mContext;
    private final List<UrlHandler> mHandlers;

    protected Segue(@NonNull Context context, UrlHandler... handlers) {
        mContext = context;
        mHandlers = Arrays.asList(handlers);
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @Nullable
    public NavigationResult navigate(@NonNull String url) {
        for (UrlHandler handler : mHandlers) {
            NavigationResult result = handler.resolve(url);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
