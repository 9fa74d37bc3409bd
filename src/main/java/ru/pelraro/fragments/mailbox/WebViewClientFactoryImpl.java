/*
 * Factory that builds a new MailWebViewClient on each call, passing the fragment, the content
 * source and the attachment provider straight through. @Keep stops code shrinking from removing
 * the class.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Keep;

import ru.pelraro.fragments.mailbox.newmail.MailContentSource;

@Keep
public class WebViewClientFactoryImpl<T extends AbstractAccessFragment> extends ActionsFactory<T> {
	@Override
	public MailWebViewClient<T> get(T fragment, MailContentSource source, MailWebViewClient.AttachProvider attachProvider) {
		return new MailWebViewClient<>(fragment, source, attachProvider);
	}
}
