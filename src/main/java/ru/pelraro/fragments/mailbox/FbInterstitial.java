package ru.pelraro.fragments.mailbox;

import com.facebook.ads.InterstitialAdActivity;

import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;

/**
 * The Facebook interstitial's activity: MailApplication sends the SDK's own activity here, so the
 * ad closes with the app's last activity as the Google one does.
 */
public class FbInterstitial extends InterstitialAdActivity implements StackedActivityLifecycleHandler.StackedActivity {

    @Override
    public void onStackEmpty() {
    }

    @Override
    public void finishIfNotFinishing() {
        if (!isFinishing()) {
            finish();
        }
    }
}
