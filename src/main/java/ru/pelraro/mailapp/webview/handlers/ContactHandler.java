/*
 * Asks the target for a contact when an intercepted URL starts with the contact prefix; the rest
 * of the URL, including any query, is ignored.
 */
package ru.pelraro.mailapp.webview.handlers;

public class ContactHandler extends BaseUrlHandler<ContactHandler.ContactCallback> {
    public ContactHandler(ContactCallback target) {
        super(target);
    }

    @Override
    public void onUrlIntercepted(String url) {
        getTarget().onContactRequested();
    }

    @Override
    protected String getUrlPrefix() {
        return "internal-api://get/contact";
    }

    public interface ContactCallback {
        void onContactRequested();
    }
}
