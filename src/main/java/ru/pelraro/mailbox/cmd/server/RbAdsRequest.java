/*
 * Turns the RB server's ads answer into ServerAdsContent. onPostExecuteRequest pairs the ttl with
 * the current time, then passes each entry of "banners" to parseContent. For the splash location
 * parseContent builds an Interstitial; for any other location it builds a BannersContent whose
 * banners get their providers from parseProviders and whose settings come from parseSettings. The
 * parsing helpers are static and share no state. AdsResponseDelegate runs onPostExecuteRequest
 * itself on a good response and picks the status from whether any content came back.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the RB server for the ads of a slot. The answer is {"ttl":seconds,"banners":[{"location",
 * "frequency","settings":{..},"banners":[{"type","can_be_closed","providers":[{"provider",
 * "banner_type","title",..,"parallax_images":[{"url","width","height"}]}]}]}]} (settings and
 * providers named as their columns); the splash's content is an interstitial, {"location":"splash",
 * "timeout":ms,"providers":[..]}. The result is OK with the contents, or
 * BANNERS_NOT_FOUND (still carrying the parameters) when there are none. An answer that can't be
 * read is ADS_POST_EXECUTE_ERROR.
 */
@CommandInfo(requiresAuth = false, requiresSession = false, requiresPlatformParams = false, name = "rb", schemeResId = R.string.rb_default_scheme, hostResId = R.string.rb_default_host)
@ApiPath(value = {"mobile", "banners"})
@LogConfig(logLevel = Level.D, logTag = "RbAdsRequest")
public class RbAdsRequest extends NetworkCommand<RbParams, ServerAdsContent> {

    public RbAdsRequest(Context context, RbParams params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected ServerAdsContent onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject json = new JSONObject(response.getText());
            // A missing ttl gives 0. The pair is stamped with the time of parsing, not the time
            // the request was sent.
            AdvertisingParameters parameters = new AdvertisingParameters(json.optLong("ttl", 0), System.currentTimeMillis());
            JSONArray places = json.optJSONArray("banners");
            List<AdvertisingContent> contents = new ArrayList<>();
            // A missing or non-array "banners" leaves the list empty, which the delegate reports
            // as BANNERS_NOT_FOUND. An entry that is not an object makes getJSONObject throw.
            for (int i = 0; places != null && i < places.length(); i++) {
                contents.add(parseContent(places.getJSONObject(i)));
            }
            return new ServerAdsContent(contents, parameters);
        } catch (JSONException | IllegalArgumentException e) {
            throw new PostExecuteException(e);
        }
    }

    private static AdvertisingContent<?> parseContent(JSONObject json) throws JSONException {
        // "location" is required, since getString throws when it is absent. It is upper-cased with
        // Locale.ROOT, so "splash" maps to SPLASH whatever the device locale; a locale-dependent
        // case mapping can change letters such as "i".
        Advertising.Location location = Advertising.Location.valueOf(json.getString("location").toUpperCase(java.util.Locale.ROOT));
        if (location == Advertising.Location.SPLASH) {
            // The splash's content is an interstitial: its providers are tried in turn for one ad.
            Interstitial interstitial = new Interstitial();
            interstitial.setLocation(location);
            // A missing timeout gives 0. The splash branch reads no frequency, banners or
            // settings.
            interstitial.setTimeout(json.optLong("timeout"));
            interstitial.setProviders(parseProviders(json.optJSONArray("providers")));
            return interstitial;
        }
        BannersContent content = new BannersContent();
        content.setLocation(location);
        // A missing frequency gives 0.
        content.setFrequency(json.optInt("frequency", 0));
        JSONArray items = json.optJSONArray("banners");
        List<AdvertisingBanner> banners = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            AdvertisingBanner banner = new AdvertisingBanner();
            banner.setType(item.optString("type"));
            // A banner that does not say otherwise can be closed.
            banner.setCanBeClosed(item.optBoolean("can_be_closed", true));
            // Each banner points back to the content that owns it. The content receives the
            // finished list only after the loop.
            banner.setBannersContent(content);
            banner.setAdsProviders(parseProviders(item.optJSONArray("providers")));
            banners.add(banner);
        }
        content.setAdvertisingBanners(banners);
        // Settings are attached after the banners. A content without a "settings" object gets
        // default settings rather than null.
        content.setAdvertisingSettings(parseSettings(json.optJSONObject("settings")));
        return content;
    }

    /** The content's settings, named as their columns; a content without them gets the defaults. */
    private static AdvertisingSettingsImpl parseSettings(JSONObject json) {
        AdvertisingSettingsImpl settings = new AdvertisingSettingsImpl();
        if (json == null) {
            return settings;
        }
        // Every numeric and boolean setting falls back to 0 or false when its key is absent.
        settings.setFirstPosition(json.optInt(AdvertisingSettingsImpl.COL_NAME_FIRST));
        settings.setInterval(json.optInt(AdvertisingSettingsImpl.COL_NAME_INTERVAL));
        settings.setBoldTitle(json.optBoolean(AdvertisingSettingsImpl.COL_NAME_BOLD_TITLE));
        settings.setLetterInjectionMin(json.optInt(AdvertisingSettingsImpl.COL_NAME_MIN_LETTERS_FOR_INJECTION));
        // The explicit null default keeps a missing folder list null instead of "".
        settings.setAllowedFolders(json.optString(AdvertisingSettingsImpl.COL_NAME_ALLOWED_FOLDERS, null));
        settings.setBannersTtl(json.optLong(AdvertisingSettingsImpl.COL_NAME_BANNERS_TTL));
        settings.setCloseDuration(json.optLong(AdvertisingSettingsImpl.COL_NAME_CLOSE_DURATION));
        settings.setPrefetchDistance(json.optInt(AdvertisingSettingsImpl.COL_NAME_PREFETCH_BEFORE));
        settings.setForegroundReloadEnabled(json.optBoolean(AdvertisingSettingsImpl.COL_NAME_RELOAD_ENABLED));
        return settings;
    }

    /** A banner's providers (ad networks) in order, their fields named as their columns. */
    private static List<AdsProvider> parseProviders(JSONArray items) throws JSONException {
        List<AdsProvider> providers = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            AdsProvider provider = new AdsProvider();
            // The provider type is required and must name an AdsProvider.Type; otherwise getString
            // or valueOf throws and the whole answer fails.
            provider.setType(AdsProvider.Type.valueOf(item.getString(AdsProvider.COL_NAME_PROVIDER).toUpperCase(java.util.Locale.ROOT)));
            // An absent banner type falls back to DEFAULT_BANNER's own name, so it survives
            // upper-casing and valueOf.
            provider.setBannerType(AdsProvider.BannerType.valueOf(item.optString(AdsProvider.COL_NAME_BANNER_TYPE,
                    AdsProvider.BannerType.DEFAULT_BANNER.name()).toUpperCase(java.util.Locale.ROOT)));
            // The text fields use a null default, so an absent field stays null rather than
            // becoming "".
            provider.setPlacementId(item.optString(AdsProvider.COL_NAME_PLACEMENT_ID, null));
            provider.setTitle(item.optString(AdsProvider.COL_NAME_TITLE, null));
            provider.setDescription(item.optString(AdsProvider.COL_NAME_DESCRIPTION, null));
            provider.setCtaText(item.optString(AdsProvider.COL_NAME_CALL_TO_ACTION, null));
            provider.setIconUrl(item.optString(AdsProvider.COL_NAME_ICON_URL, null));
            provider.setTrackLink(item.optString(AdsProvider.COL_NAME_TRACKING_LINK, null));
            // A missing delay timeout gives 0.
            provider.setDelayTimeout(item.optLong(AdsProvider.COL_NAME_DELAY_TIMEOUT));
            List<AdsParallaxImage> images = new ArrayList<>();
            JSONArray imageItems = item.optJSONArray(AdsProvider.COL_NAME_PARALLAX_IMAGES);
            for (int j = 0; imageItems != null && j < imageItems.length(); j++) {
                JSONObject imageItem = imageItems.getJSONObject(j);
                AdsParallaxImage image = new AdsParallaxImage();
                // Each parallax image must carry a url. A missing width or height gives 0.
                image.setUrl(imageItem.getString(AdsParallaxImage.COL_NAME_URL));
                image.setWidth(imageItem.optInt(AdsParallaxImage.COL_NAME_WIDTH));
                image.setHeight(imageItem.optInt(AdsParallaxImage.COL_NAME_HEIGHT));
                images.add(image);
            }
            // Always set, so a provider without images holds an empty list, not null.
            provider.setParallaxImages(images);
            providers.add(provider);
        }
        return providers;
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        // Swaps in AdsResponseDelegate, which maps folder-denied and OK responses to the statuses
        // ads callers expect.
        return new AdsResponseDelegate();
    }

    /**
     * The RB answer has no envelope: an HTTP 200 is the ads themselves.
     */
    private class AdsResponseDelegate extends ResponseDelegate {

        @Override
        protected String getResponseStatusImpl(String content) {
            // A null status means no status is read from the body text.
            return null;
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // A folder-access denial becomes a plain ERROR with no payload.
            return new CommandStatus.ERROR<>();
        }

        @Override
        protected CommandStatus<?> onResponseOk(NetworkResponse response) {
            try {
                // Parsing happens here, not later, so both an empty "banners" array and a missing
                // one yield BANNERS_NOT_FOUND. A parse failure is returned as
                // ADS_POST_EXECUTE_ERROR instead of propagating.
                ServerAdsContent content = onPostExecuteRequest(response);
                if (content.getAdvertisingContents().isEmpty()) {
                    return new MailCommandStatus.BANNERS_NOT_FOUND<>(content);
                }
                return new CommandStatus.OK<>(content);
            } catch (PostExecuteException e) {
                return new MailCommandStatus.ADS_POST_EXECUTE_ERROR<>(e);
            }
        }
    }
}
