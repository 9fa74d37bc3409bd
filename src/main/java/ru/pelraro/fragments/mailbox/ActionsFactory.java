/*
 * Abstract factory for the web view client of an access fragment, with the concrete factory looked
 * up through the context's locator.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import ru.pelraro.fragments.mailbox.newmail.MailContentSource;
import ru.pelraro.utils.Locator;

public abstract class ActionsFactory<T extends AbstractAccessFragment> {

    public static ActionsFactory from(Context context) {
        return Locator.from(context).locate(ActionsFactory.class);
    }

    public abstract MailWebViewClient<T> get(T parent, final MailContentSource contextCommand, final MailWebViewClient.AttachProvider attachProvider);

}
