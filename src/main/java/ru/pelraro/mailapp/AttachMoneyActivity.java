package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Context;

/**
 * Web form of a money transfer attached to a new message, signed in as "account_login"; the form's
 * address comes in "money_result". A finished transfer returns RESULT_OK to the caller.
 */
public class AttachMoneyActivity extends AbstractAuthorizedWebViewActivity {

    public static final String EXTRA_MONEY_RESULT = "money_result";

    @Override
    protected LoginScreen createFragment(Context context, WebViewInteractor webViewInteractor, String login) {
        String url = getIntent().getStringExtra(EXTRA_MONEY_RESULT);
        if (url == null) {
            throw new IllegalArgumentException("Extra money_result must not be null!");
        }
        return new MailWebViewScreen(context, webViewInteractor, this, login, url);
    }

    @Override
    protected void onPaymentCompleted() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
