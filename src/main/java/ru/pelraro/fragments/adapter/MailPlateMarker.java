package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Remembers, per plate id, that the user has acted on a plate, so that it is not offered again.
 */
public class MailPlateMarker {

    private static final String PREFS_NAME = "mail_plate_marker";
    private static final String KEY_PREFIX = "plate_marked_";

    @NonNull
    private final Context mContext;
    @NonNull
    private final String mPlateId;

    public MailPlateMarker(@NonNull Context context, @NonNull String plateId) {
        mContext = context.getApplicationContext();
        mPlateId = plateId;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void mark() {
        getPreferences().edit().putBoolean(KEY_PREFIX + mPlateId, true).apply();
    }

    public boolean isMarked() {
        return getPreferences().getBoolean(KEY_PREFIX + mPlateId, false);
    }

    /**
     * A closed plate stays marked, so it is not shown again.
     */
    public void closePlate() {
        mark();
    }
}
