package ru.pelraro.util;

import android.content.res.Resources;

/**
 * Resources that answer from the wrapped instance: same assets, metrics and configuration, and
 * the string look-ups go to the source, so a subclass can put its own values in front.
 */
public class ResourcesWrapper extends Resources {

    private final Resources mSource;

    @SuppressWarnings("deprecation")
    public ResourcesWrapper(Resources source) {
        super(source.getAssets(), source.getDisplayMetrics(), source.getConfiguration());
        mSource = source;
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return mSource.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return mSource.getString(id, formatArgs);
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return mSource.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        return mSource.getText(id, def);
    }
}
