/*
 * Builds a full-screen web view with a centred progress bar, finds the login to sign in as, hands
 * both to the screen object a subclass creates, then forwards start, resume and pause to it. The
 * screen reports back through the login callbacks: title and domain go to the action bar, loading
 * toggles the progress bar, and failure or a finished payment closes the activity.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.ui.BaseMailActivity;

/**
 * A web page opened in the app, signed in as an account: "account_login" when given, else the
 * current account. Subclasses build the screen that drives the page; a finished payment (the page's
 * receipt link) goes to onPaymentCompleted.
 */
public abstract class AbstractAuthorizedWebViewActivity extends BaseMailActivity implements LoginCallbacksListener {

    /**
     * Null when no login was found; every lifecycle forward checks for that.
     */
    private LoginScreen mScreen;
    private ProgressBar mProgress;

    protected abstract LoginScreen createFragment(Context context, WebViewInteractor webViewInteractor, String login);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        WebView webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(this);
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(root);
        String login = getLogin();
        // Without a login the subclass is never asked for a screen.
        if (login == null) {
            // No account to sign in with.
            finish();
            return;
        }
        // The screen drives the page only through the interactor wrapping this web view.
        mScreen = createFragment(getContext(), new AndroidWebViewInteractor(webView), login);
    }

    private String getLogin() {
        String login = getIntent().getStringExtra("account_login");
        if (login != null) {
            return login;
        }
        MailboxContext mailboxContext = getDataManager().getMailboxContext();
        // Null when there is no current account or it has no profile.
        return mailboxContext != null && mailboxContext.getProfile() != null
                ? mailboxContext.getProfile().getLogin() : null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mScreen != null) {
            mScreen.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mScreen != null) {
            mScreen.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScreen != null) {
            mScreen.onPause();
        }
    }

    /**
     * The page's receipt link: the payment is done.
     */
    @Override
    public void openReceipt() {
        onPaymentCompleted();
    }

    /**
     * Closes the activity by default; subclasses can override it to act on the payment first.
     */
    protected void onPaymentCompleted() {
        finish();
    }

    @Override
    public void showUrl(String domain) {
        // Activities without an action bar just skip the domain.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(domain);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Only shows or hides the bar; the web view below stays visible.
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    /**
     * The page asked to close, or loading failed.
     */
    @Override
    public void onFailure() {
        finish();
    }
}
