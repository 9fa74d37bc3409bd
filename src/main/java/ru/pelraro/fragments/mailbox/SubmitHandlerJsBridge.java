package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Script bridge of the message web view: the page calls onSubmit when a form in the body is sent.
 * The call comes on the web view's script thread and is handed to the screen on the main thread.
 */
public class SubmitHandlerJsBridge {

    private final CommandWithDelegate mDelegate;
    private final Handler mUiHandler;

    public SubmitHandlerJsBridge(CommandWithDelegate delegate, Context context) {
        mDelegate = delegate;
        mUiHandler = new Handler(context.getMainLooper());
    }

    @JavascriptInterface
    public void onSubmit() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mDelegate.onSubmitClick();
            }
        });
    }
}
