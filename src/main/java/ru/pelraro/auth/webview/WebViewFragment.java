/*
 * Creates a bare WebView as the fragment's view and configures it in setupView: the client comes
 * from createWebViewClient, JavaScript is turned on, and getUrl is loaded. Subclasses change
 * behaviour by overriding those two hooks, as the OAuth page does to catch its redirect.
 */
package ru.pelraro.auth.webview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A login screen page in a web view; the page is the "extra_url" argument.
 */
public class WebViewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        setupView(webView);
        return webView;
    }

    protected void setupView(View view) {
        // Only a WebView may be passed; any other view throws ClassCastException here.
        WebView webView = (WebView) view;
        // The client is set before loadUrl, so it also sees the first navigation.
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getUrl();
        // With no URL, the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    protected String getUrl() {
        return getArguments() == null ? null : getArguments().getString("extra_url");
    }
}
