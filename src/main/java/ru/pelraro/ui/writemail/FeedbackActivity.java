package ru.pelraro.ui.writemail;

import android.content.Intent;
import android.os.Build;

import com.my.mail.R;

/**
 * The compose screen addressed to the support team, with the device and system version below the
 * user's text.
 */
public class FeedbackActivity extends WriteActivity {

    @Override
    public void fillFromIntent(Intent intent) {
        super.fillFromIntent(intent);
        setTo(getString(R.string.feedback_email));
    }

    @Override
    public String createBody(String text) {
        return text + "\n\n--\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
