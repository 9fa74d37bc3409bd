package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.utils.PhoneUtils;

/**
 * Phone settings of one account (extra "account_login"): shows the verified phone on file. The
 * static helpers read that phone, which the server's user data keeps in the account.
 */
public class AccountPhoneSettingsActivity extends BaseMailActivity {

    static final String KEY_VERIFIED_PHONE = "account_verified_phone_number";

    /**
     * The phone as stored, or null when the account has none.
     */
    @Nullable
    public static String getPhone(Context context, String accountName) {
        Account account = new Account(accountName, Authenticator.ACCOUNT_TYPE);
        return Authenticator.getAccountManagerWrapper(context).getUserData(account, KEY_VERIFIED_PHONE);
    }

    /**
     * The stored phone in normalized form, "" when there is none, for comparing with entered
     * phones.
     */
    public static String getAccountPhone(Context context, String accountName) {
        return PhoneUtils.normalize(getPhone(context, accountName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_phone_settings);
        String login = getIntent().getStringExtra("account_login");
        ((TextView) findViewById(R.id.account_email)).setText(login);
        ((TextView) findViewById(R.id.phone)).setText(PhoneUtils.formatPhone(getPhone(this, login)));
    }
}
