/*
 * Lists the mail services a user can pick. Each has a service type string for the login screen, a
 * default domain to append and the domains that identify its accounts. Its display name and logo
 * come from switches on the constant. fromAccount maps a login back to a constant by matching the
 * text after its last '@' against each constant's domains, in declaration order, with OTHER as the
 * fallback.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.my.mail.R;

/**
 * The mail services a user can sign in with, as the login screens offer them.
 */
public final class EmailServiceResources {

    private EmailServiceResources() {
    }

    public enum MailServiceResources {
        /**
         * MAILRU_DEFAULT, MYCOM, OTHER and the _DIRECT constants are given at most a default
         * domain, so their domain lists are empty. fromAccount never returns them by domain and
         * returns OTHER only as the fallback.
         */
        MAILRU_DEFAULT("LOGIN_TO_DEFAULT_DOMAIN", ""),
        MYCOM("LOGIN_TO_MYCOM_DOMAIN", ""),
        GOOGLE("LOGIN_TO_GOOGLE_DOMAIN", "@gmail.com", "gmail.com", "googlemail.com"),
        YANDEX("LOGIN_TO_YANDEX_DOMAIN", "@yandex.ru", "yandex.ru", "yandex.com", "ya.ru"),
        YAHOO("LOGIN_TO_YAHOO_DOMAIN", "@yahoo.com", "yahoo.com"),
        OUTLOOK("LOGIN_TO_OUTLOOK_DOMAIN", "@outlook.com", "outlook.com"),
        HOTMAIL("LOGIN_TO_HOTMAIL_DOMAIN", "@hotmail.com", "hotmail.com"),
        LIVE("LOGIN_TO_LIVE_DOMAIN", "@live.com", "live.com", "msn.com"),
        /** The Microsoft services signed in with a password instead of OAuth. */
        OUTLOOK_DIRECT("LOGIN_TO_OUTLOOK_DOMAIN", "@outlook.com"),
        /**
         * Each _DIRECT constant shares its service string, default domain and name with its
         * counterpart. A login on outlook.com, hotmail.com or live.com therefore resolves to
         * OUTLOOK, HOTMAIL or LIVE, not to a _DIRECT constant.
         */
        HOTMAIL_DIRECT("LOGIN_TO_HOTMAIL_DOMAIN", "@hotmail.com"),
        LIVE_DIRECT("LOGIN_TO_LIVE_DOMAIN", "@live.com"),
        OTHER("LOGIN_TO_OTHER_DOMAIN", "");

        private final String mService;
        private final String mDefaultDomain;
        /**
         * Entries are compared exactly with the lowercased login domain, so they must be lower
         * case and without '@'.
         */
        private final String[] mDomains;

        MailServiceResources(String service, String defaultDomain, String... domains) {
            mService = service;
            mDefaultDomain = defaultDomain;
            mDomains = domains;
        }

        /**
         * The service type the login screen is opened with.
         */
        public String getService() {
            return mService;
        }

        /**
         * What is added to a login typed without a domain.
         */
        public String getDefaultDomain() {
            return mDefaultDomain;
        }

        /**
         * The service's name as the service chooser shows it.
         */
        @StringRes
        public int getNameResourceId() {
            // MAILRU_DEFAULT has no case and falls to the default name.
            switch (this) {
                case MYCOM:
                    return R.string.service_name_phone;
                case GOOGLE:
                    return R.string.service_name_google;
                case YANDEX:
                    return R.string.service_name_yandex;
                case YAHOO:
                    return R.string.service_name_yahoo;
                case OUTLOOK:
                case OUTLOOK_DIRECT:
                    return R.string.service_name_outlook;
                case HOTMAIL:
                case HOTMAIL_DIRECT:
                    return R.string.service_name_hotmail;
                case LIVE:
                case LIVE_DIRECT:
                    return R.string.service_name_live;
                case OTHER:
                    return R.string.service_name_other;
                default:
                    return R.string.service_name_default;
            }
        }

        @StringRes
        public int getInvalidLoginTextId() {
            return R.string.invalid_email;
        }

        /**
         * The service's logo on its login screen; 0 when it has none.
         */
        @DrawableRes
        public int getLogoResourceId() {
            // Only MYCOM has a logo, so showLogo is true only for MYCOM.
            return this == MYCOM ? R.drawable.logo_mycom_center : 0;
        }

        public boolean showLogo() {
            return getLogoResourceId() != 0;
        }

        public boolean isMicrosoftDomain(Context context) {
            // Only OUTLOOK, HOTMAIL and LIVE count; their _DIRECT variants give false.
            return this == OUTLOOK || this == HOTMAIL || this == LIVE;
        }

        public boolean isYahooDomain() {
            return this == YAHOO;
        }

        public boolean isYandexDomain() {
            return this == YANDEX;
        }

        /**
         * The service of an account by the domain of its login; OTHER for an unknown domain.
         */
        @NonNull
        public static MailServiceResources fromAccount(String login) {
            int at = login == null ? -1 : login.lastIndexOf('@');
            if (at >= 0) {
                String domain = login.substring(at + 1).toLowerCase(java.util.Locale.ROOT);
                // The first constant in declaration order whose list holds the domain wins. A
                // login ending in '@' gives an empty domain and OTHER.
                for (MailServiceResources service : values()) {
                    for (String known : service.mDomains) {
                        if (known.equals(domain)) {
                            return service;
                        }
                    }
                }
            }
            return OTHER;
        }
    }
}
