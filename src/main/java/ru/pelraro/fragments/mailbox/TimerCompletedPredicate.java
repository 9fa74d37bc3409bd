/*
 * Treats a banner timer as completed once its elapsed total reaches its threshold, for example 500
 * out of 500.
 */
package ru.pelraro.fragments.mailbox;

import com.android.internal.util.Predicate;

public class TimerCompletedPredicate implements Predicate<BannerTimer> {

    @Override
    public boolean apply(BannerTimer timer) {
        return isCompleted(timer);
    }

    public boolean isCompleted(BannerTimer timer) {
        return timer.getElapsed() >= timer.getThreshold();
    }
}
