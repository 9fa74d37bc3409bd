/*
 * Copies two display flags from OAuth button settings into a private value class implementing
 * Configuration.OAuthButtonAppearance, so the result no longer depends on the settings object.
 */
package ru.pelraro.config.dto;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.OAuthButtonSettings;
import ru.pelraro.mailbox.content.Configuration;

public class OAuthButtonAppearanceMapper {

    public Configuration.OAuthButtonAppearance mapOAuthButtonAppearance(OAuthButtonSettings settings) {
        return new OAuthButtonAppearanceImpl(settings.isShowEmail(), settings.isShowUserInfoMultipleAccs());
    }

    /**
     * Keeps the flags in final fields; it defines no equals or hashCode, so two instances with the
     * same flags compare unequal.
     */
    private static class OAuthButtonAppearanceImpl implements Configuration.OAuthButtonAppearance {
        private final boolean isShowEmail;
        private final boolean isShowUserInfoMultipleAccs;

        OAuthButtonAppearanceImpl(boolean isShowEmail, boolean isShowUserInfoMultipleAccs) {
            this.isShowEmail = isShowEmail;
            this.isShowUserInfoMultipleAccs = isShowUserInfoMultipleAccs;
        }

        @Override
        public boolean isShowEmail() {
            return isShowEmail;
        }

        @Override
        public boolean isShowUserInfoMultipleAccs() {
            return isShowUserInfoMultipleAccs;
        }
    }
}
