package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

/**
 * Supplies the platform query params (device, client, app) for pages opened outside the commands,
 * e.g. the login web page. Uses the mail API host settings with the default policy.
 */
public class PlatformParamsProvider extends PreferenceHostProvider {

    public PlatformParamsProvider(Context context) {
        super(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
    }
}
