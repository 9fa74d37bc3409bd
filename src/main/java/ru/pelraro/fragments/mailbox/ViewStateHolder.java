/*
 * Contract for saving a view's state as a Parcelable, restoring or clearing it, resuming, and
 * showing images.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcelable;
import android.support.annotation.NonNull;

public interface ViewStateHolder {

    public void clearState();

    public void restoreState(@NonNull Parcelable saved);

    public boolean canRestore();

    public void resume();

    public void showImages();

    public Parcelable saveState();

}
