package ru.pelraro.mailapp.webview;

import android.view.View;

import ru.pelraro.auth.webview.WebViewFragment;

public class WebViewAuthFragment extends WebViewFragment {
	/**
	 * The base view setup is deferred until the action runner calls back.
	 */
	@Override
    protected void setupView(View view) {
        // The base setup runs only once the runner invokes the callback
        new WebViewActionRunner(getActivity()).runAction(() -> WebViewAuthFragment.super.setupView(view));
	}


}
