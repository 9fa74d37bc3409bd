/*
 * Plate storage whose reopen zeroes the times-shown count before the base reopen clears the closed
 * flag and saves.
 */
package ru.pelraro.fragments;

import android.content.Context;

public class ResettablePlateStorage extends PlateStorage {

    public ResettablePlateStorage(Context context, String prefBaseName) {
        super(context, prefBaseName);
    }

    @Override
    public void reopen() {
        // The count is reset first so that the single save in super.reopen writes both changes.
        setTimesShown(0);
        super.reopen();
    }
}
