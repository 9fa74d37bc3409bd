/*
 * Host provider for the ping key. It uses the stored scheme and host only when both are non-empty.
 * Otherwise it returns a builder made from the given base URI with platform parameters appended to
 * its query.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.UriUtils;

public class PingCommand extends MailApiHostProvider {

    public static final Log log = Log.getLog(MailApplication.class);

    private Uri.Builder urlBuilder;
    private final Uri baseUri;

    public PingCommand(Context context, Uri baseUri) {
        super(context, "ping");
        this.baseUri = baseUri;
    }

    private Uri.Builder buildUrlBuilder() {
        // Built once and cached, so every later call returns the same builder instance, and
        // changes callers make to it carry over.
        if (urlBuilder == null) {
            Uri.Builder params = new Uri.Builder();
            getPlatformSpecificParams(params);
            urlBuilder = UriUtils.appendQueryParameters(baseUri, params.build()).buildUpon();
        }
        return urlBuilder;
    }

    @Override
    public String getHost() {
        // The default is an empty string instead of the resource host, so an unset preference
        // counts as absent in getUrlBuilder.
        return getPreferences().getString(getHostKey(), "");
    }

    @Override
    public String getScheme() {
        return getPreferences().getString(getSchemeKey(), "");
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        String scheme = getScheme();
        String host = getHost();
        // Both values must be stored. For example, a stored host with no scheme still falls back
        // to the base URI.
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
            return buildUrlBuilder();
        }
        return super.getUrlBuilder();
    }
}
