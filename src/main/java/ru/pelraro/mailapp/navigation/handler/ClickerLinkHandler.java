/*
 * Builds a redirect through the clicker API URL from configuration in place of the tapped link.
 * This happens only when clicker settings are enabled and the token provider has a non-empty token
 * for the active login. The original link goes in as a query parameter, along with the token, the
 * email, the device Android ID, the advertising ID when there is one, and an advertising-tracking
 * flag. Otherwise resolve returns null.
 */
package ru.pelraro.mailapp.navigation.handler;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.deviceinfo.AndroidIdProvider;
import ru.pelraro.mailapp.navigation.AutogenTokenProvider;
import ru.pelraro.mailapp.navigation.ClickerTokenProvider;
import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.UrlNavigationResult;
import ru.pelraro.mailbox.cmd.server.AdvertisingInfo;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ClickerLinkHandler extends UrlHandler {
    public ClickerLinkHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        ConfigurationRepository configuration = ConfigurationRepository.from(getContext());
        Configuration.ClickerSettings settings = configuration.getConfiguration().getClickerSettings();
        if (settings.isEnabled()) {
            AutogenTokenProvider provider = ClickerTokenProvider.from(getContext());
            String email = CommonDataManager.from(getContext()).getActiveLogin();

            // A null or empty token stops the rewrite, so resolve returns null even when clicker
            // is enabled.
            String autogenToken = provider.getToken(email);
            if (!TextUtils.isEmpty(autogenToken)) {
                final Uri.Builder builder = Uri.parse(settings.getApiUrl()).buildUpon();
                builder.appendQueryParameter("autogen_token", autogenToken)
                        .appendQueryParameter("email", email)
                        .appendQueryParameter("url", url)
                        .appendQueryParameter("android_id", new AndroidIdProvider().getAndroidId(getContext()));

                String advertisingId = AdvertisingInfo.getAdvertisingId(getContext());
                if (!TextUtils.isEmpty(advertisingId)) {
                    builder.appendQueryParameter("advertising_id", advertisingId);
                }
                // The flag is "true" only when isAdsEnabled returns exactly the string "1"; any
                // other value, including null, gives "false".
                builder.appendQueryParameter("advertising_tracking_enabled",
                        Boolean.toString("1".equals(AdvertisingInfo.isAdsEnabled(getContext()))));

                return new UrlNavigationResult(builder.toString());
            }
        }
        return null;
    }
}
