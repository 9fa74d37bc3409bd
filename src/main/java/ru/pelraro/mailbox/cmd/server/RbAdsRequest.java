package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the RB server for the ads of a slot. The answer is {"ttl":seconds,"banners":[{"location",
 * "frequency","banners":[{"type","can_be_closed"}]}]}; the result is OK with the contents, or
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
            AdvertisingParameters parameters = new AdvertisingParameters(json.optLong("ttl", 0), System.currentTimeMillis());
            JSONArray places = json.optJSONArray("banners");
            List<AdvertisingContent> contents = new ArrayList<>();
            for (int i = 0; places != null && i < places.length(); i++) {
                contents.add(parseContent(places.getJSONObject(i)));
            }
            return new ServerAdsContent(contents, parameters);
        } catch (JSONException | IllegalArgumentException e) {
            throw new PostExecuteException(e);
        }
    }

    private static BannersContent parseContent(JSONObject json) throws JSONException {
        BannersContent content = new BannersContent();
        content.setLocation(Advertising.Location.valueOf(json.getString("location").toUpperCase(java.util.Locale.ROOT)));
        content.setFrequency(json.optInt("frequency", 0));
        JSONArray items = json.optJSONArray("banners");
        List<AdvertisingBanner> banners = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            AdvertisingBanner banner = new AdvertisingBanner();
            banner.setType(item.optString("type"));
            banner.setCanBeClosed(item.optBoolean("can_be_closed", true));
            banner.setBannersContent(content);
            banners.add(banner);
        }
        content.setAdvertisingBanners(banners);
        return content;
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new AdsResponseDelegate();
    }

    /**
     * The RB answer has no envelope: an HTTP 200 is the ads themselves.
     */
    private class AdsResponseDelegate extends ResponseDelegate {

        @Override
        protected String getResponseStatusImpl(String content) {
            return null;
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.ERROR<>();
        }

        @Override
        protected CommandStatus<?> onResponseOk(NetworkResponse response) {
            try {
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
