package com.my.mail;

import android.content.SharedPreferences;

/**
 * Points the app's hosts at the stand-in mail service: the tests and the start command write this
 * before MailApplication's set-up steps run, so the first requests already go to the stand-in.
 */
public final class StubHosts {

    private static final String[] KEYS = {"new_mail_api", "mail_api", "config_content", "registration", "track_adv", "rb", "beta_state"};

    private StubHosts() {
    }

    public static SharedPreferences.Editor write(SharedPreferences.Editor prefs, String scheme, String host) {
        for (String key : KEYS) {
            prefs.putString("ru.pelraro.preference_scheme_" + key, scheme);
            prefs.putString("ru.pelraro.preference_host_" + key, host);
        }
        return prefs;
    }
}
