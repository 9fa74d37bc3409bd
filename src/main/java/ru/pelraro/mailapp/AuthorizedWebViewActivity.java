package ru.pelraro.mailapp;

import android.content.Context;

/**
 * Opens the "extra_url" page signed in as the account.
 */
public class AuthorizedWebViewActivity extends AbstractAuthorizedWebViewActivity {

    @Override
    protected LoginScreen createFragment(Context context, WebViewInteractor webViewInteractor, String login) {
        String url = getIntent().getStringExtra("extra_url");
        if (url == null) {
            throw new IllegalArgumentException("Extra url must not be null!");
        }
        // MailWebViewScreen takes the login before the url.
        return new MailWebViewScreen(context, webViewInteractor, this, login, url);
    }
}
