package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The compose screen: holds the NewMailFragment form. Started by an action (reply, forward,
 * redirect, feedback, ...) or by class; the intent fills the form the first time.
 */
public class WriteActivity extends BaseMailActivity {

    private static final String TAG_NEW_MAIL = "new_mail";

    public static Intent createIntent(String action) {
        return new Intent(action);
    }

    public static Intent createIntent(Context context, Class<? extends WriteActivity> activityClass) {
        return new Intent(context, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.new_mail_fragment_container, new NewMailFragment(), TAG_NEW_MAIL)
                    .commitNow();
        }
    }

    /**
     * Called by the form once its views exist, the first time only: restored fields keep what the
     * user typed.
     */

    protected NewMailFragment getNewMailFragment() {
        return (NewMailFragment) getSupportFragmentManager().findFragmentByTag(TAG_NEW_MAIL);
    }

    public void fillFromIntent(Intent intent) {
        getNewMailFragment().fillFromIntent(intent);
    }

    protected void setTo(String to) {
        getNewMailFragment().setTo(to);
    }

    public String createBody(String text) {
        return text;
    }
}
