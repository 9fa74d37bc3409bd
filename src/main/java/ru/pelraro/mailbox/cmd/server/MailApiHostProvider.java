/*
 * Host provider for the mail API that takes its scheme and host from preferences under the given
 * key and falls back to the mail API string resources. It adds app-source query parameters after
 * the base parameters and sends no device ID.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.Distributors;

public class MailApiHostProvider extends PreferenceHostProvider {
	public MailApiHostProvider(Context context, String configContentKey) {
		super(context, configContentKey, R.string.mail_api_defualt_scheme, R.string.mail_api_default_host);
	}

	@Override
	protected void appendBaseParams(Uri.Builder urlBuilder) {
		super.appendBaseParams(urlBuilder);
		// Appended after the base parameters, so these two come last in the query. They are only
		// reached when the policy lets base parameters through.
		urlBuilder.appendQueryParameter("current_app_source", "google")
				.appendQueryParameter("first_app_source", Distributors.getFirstSource(getContext()).getName());
	}

	@Override
	protected boolean shouldSendDeviceId() {
		return false;
	}
}
