package ru.pelraro.mailbox.content;

import android.view.View;

import java.util.List;

/**
 * A myTarget ad that takes clicks: its views are registered with the ad, which then counts the
 * clicks and the show.
 */
public interface InteractedMyTargetAd extends MyTargetAd {

    String getCtaTitle();

    void registerView(View adView, List<View> clickableViews);
}
