package ru.pelraro.mailbox.content.plates;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.utils.TimeUtils;

/**
 * At most one plate a day: the storage shared by all plates keeps the plate shown last and its day;
 * on that day only the same plate may show again.
 */
public class OnePlatePerDayRule implements ShowRule {

    private static final String KEY_PLATE_ID = "last_plate_id";
    private static final String KEY_DAY = "last_plate_day";

    private final String mPlateId;
    private final PeriodStorage mRootStorage;
    private final TimeUtils.TimeProvider mClock;

    public OnePlatePerDayRule(String plateId, PeriodStorage rootStorage, TimeUtils.TimeProvider clock) {
        mPlateId = plateId;
        mRootStorage = rootStorage;
        mClock = clock;
    }

    private String today() {
        return String.valueOf(TimeUnit.MILLISECONDS.toDays(mClock.currentTimeMillis()));
    }

    @Override
    public boolean canBeShown(Context context) {
        return !TextUtils.equals(mRootStorage.getString(KEY_DAY), today())
                || TextUtils.equals(mRootStorage.getString(KEY_PLATE_ID), mPlateId);
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        if (event == EventsAcceptor.Event.IMPRESSION) {
            mRootStorage.putString(KEY_PLATE_ID, mPlateId);
            mRootStorage.putString(KEY_DAY, today());
        }
    }
}
