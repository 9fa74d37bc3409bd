package ru.pelraro.registration.ui;

import com.my.mail.R;

import ru.pelraro.auth.webview.WebViewFragment;

/**
 * The registration form of the mail service, a web page in the login screen.
 */
public class DoregistrationFragment extends WebViewFragment {

    @Override
    protected String getUrl() {
        String url = super.getUrl();
        return url != null ? url : getString(R.string.registration_url);
    }
}
