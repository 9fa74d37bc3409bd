package ru.pelraro.filemanager.loaders;

import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;

/**
 * Receives a loaded thumbnail on the main thread, together with the view it was requested for.
 */
public interface ThumbnailLoadListener<T extends View> {
    void onImageLoaded(@NonNull BitmapDrawable drawable, ThumbnailSource source, T view);
}
