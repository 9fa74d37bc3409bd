package ru.pelraro.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.WelcomeFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Hosts the welcome screen shown after sign-in; its result tells the caller whether to add another
 * account.
 */
public class WelcomeActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // After recreation the restored fragment is reused instead of adding a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new WelcomeFragment())
                    .commit();
        }
    }

    /**
     * The account from the "account_name" extra; without it, the active account.
     */
    public String getAccountName() {
        String account = getIntent() == null ? null : getIntent().getStringExtra("account_name");
        if (TextUtils.isEmpty(account)) {
            account = CommonDataManager.from(this).getActiveLogin();
        }
        return account;
    }
}
