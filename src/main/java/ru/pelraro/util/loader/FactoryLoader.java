package ru.pelraro.util.loader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs a {@link LoaderFactory} in the background and delivers its message. The result is kept, so
 * a screen that reconnects to the loader gets it without running the work again. Without a
 * factory (e.g. after the process was recreated) there is nothing to run and the result is null.
 */
public class FactoryLoader extends AsyncTaskLoader<String> {

    @Nullable
    private final LoaderFactory mFactory;
    private final String mName;
    private String mResult;
    private boolean mLoaded;

    public FactoryLoader(Context context, @Nullable LoaderFactory factory, String name) {
        super(context);
        mFactory = factory;
        mName = name;
    }

    @Override
    protected void onStartLoading() {
        if (mLoaded) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public String loadInBackground() {
        return mFactory == null ? null : mFactory.load(getContext(), mName);
    }

    @Override
    public void deliverResult(String data) {
        mResult = data;
        mLoaded = true;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        mResult = null;
        mLoaded = false;
    }
}
