/*
 * Calls the target's onClose when an intercepted URL starts with the close prefix; the rest of the
 * URL is ignored.
 */
package ru.pelraro.mailapp.webview.handlers;

public class CloseHandler extends BaseUrlHandler<CloseHandler.CloseCallback> {
    public CloseHandler(CloseCallback target) {
        super(target);
    }

    @Override
    public void onUrlIntercepted(String url) {
        getTarget().onClose();
    }

    @Override
    protected String getUrlPrefix() {
        return "internal-api://close";
    }

    public interface CloseCallback {
        void onClose();
    }
}
