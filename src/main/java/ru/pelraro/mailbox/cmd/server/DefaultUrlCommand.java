/*
 * Builds request URLs from the default scheme and host string resources. It adds a current=google
 * parameter and the distributor's name as first to the base parameters, and never adds the IDFA.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.Distributors;

public class DefaultUrlCommand extends PreferenceHostProvider {

	public DefaultUrlCommand(Context context, String mailboxLogin, SimpleConnectionFlags flags) {
		// Unlike the two-argument constructor, this one passes explicit connection flags and null
		// for the fourth argument.
		super(context, mailboxLogin, R.string.rb_default_scheme, R.string.rb_default_host, null, flags);
	}

    public DefaultUrlCommand(Context context, String mailboxLogin) {
        super(context, mailboxLogin, R.string.rb_default_scheme, R.string.rb_default_host);
    }

	@Override
	protected void appendBaseParams(Uri.Builder builder) {
		super.appendBaseParams(builder);
		builder.appendQueryParameter("current", "google")
				.appendQueryParameter("first", Distributors.getDistributor(getContext()).getName());
	}

	@Override
	protected void appendIdfa(Uri.Builder builder) {
		//stub not send idfa on default clients
	}
}
