/*
 * Host provider whose scheme and host come from default shared preferences, under keys derived
 * from a type key, with string resources as fallback. A connection-flags policy gates three
 * outputs: the user agent is built only in production, base query parameters are appended only in
 * sandbox mode, and the signature parameter is added only when secure. Base parameters combine
 * fixed platform tags, device identifiers, device info, the advertising ID and optional values
 * copied from a params bundle. Subclasses can change the device ID choice, the user agent text and
 * the advertising ID source.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceInfoProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(
		logLevel = Level.V,
		logTag = "PreferenceHostProvider"
)
public class PreferenceHostProvider implements HostProvider {

	private static final Log log = Log.getLog(PreferenceHostProvider.class);

	private final SharedPreferences preferences;
	private final String schemeKey;
	private final String hostKey;
	private final String defaultHost;
	private final String defaultScheme;
    private Bundle params;
    private final Context context;
	private HostProvider.ConnectionFlags policy;

	public PreferenceHostProvider(Context context, String key, @StringRes int defaultScheme, @StringRes int defaultHost, Bundle params, HostProvider.ConnectionFlags policy) {
		// Resource id 0 means no resource was given or a name lookup found nothing, so
		// construction stops before any lookup.
		if (defaultHost == 0 || defaultScheme == 0) {
			throw new IllegalArgumentException("Check HostProviderAnnotation scheme and host resource ids");
		}
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// These keys must match the ones rebuilt in clearPreferences. For example, key ping gives
		// ru.pelraro.preference_host_ping.
		schemeKey = "ru.pelraro.preference_scheme_" + key;
		hostKey = "ru.pelraro.preference_host_" + key;
		this.defaultHost = context.getString(defaultHost);
		this.defaultScheme = context.getString(defaultScheme);
        this.params = params;
	    this.policy = policy;
    }

	public PreferenceHostProvider(Context context, String key, @StringRes int defaultScheme, @StringRes int defaultHost, Bundle params) {
        // The default policy is built with all three flags set to true.
        this(context, key, defaultScheme, defaultHost, params, new SimpleConnectionFlags(true, true, true));
	}

	public PreferenceHostProvider(Context context, String key, @StringRes int defaultScheme, @StringRes int defaultHost) {
		// With a null bundle, appendBaseParams skips the bundle-copied values and getDeviceInfo
		// uses the provider's device info.
		this(context, key, defaultScheme, defaultHost, null);
	}

	public PreferenceHostProvider(Context context, String key, String defaultScheme, String defaultHost, Bundle params, HostProvider.ConnectionFlags policy) {
		this(context, key, getResourceId(context, defaultScheme), getResourceId(context, defaultHost), params, policy);
	}

	private static int getResourceId(Context context, String name) {
		// Looks up a string resource by name in the app package. It returns 0 when the name is
		// absent, which the main constructor rejects.
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public Context getContext() {
		return context;
	}

	public String getHostKey() {
		return hostKey;
	}

	public String getSchemeKey() {
		return schemeKey;
	}

	public String getScheme() {
		// A stored value wins, and the resource default is used only when the key is missing.
		return preferences.getString(schemeKey, defaultScheme);
	}

	public String getHost() {
		return preferences.getString(hostKey, defaultHost);
	}

	@Override
	public Uri.Builder getUrlBuilder() {
		// encodedAuthority takes the stored host as is, so a value such as host:8080 passes
		// through with its port.
		return new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
	}

	@Override
	public final String getUserAgent() {
		// Final, so subclasses change the text through buildUserAgent, but the production check
		// always applies.
		return getPolicy().isProduction() ? buildUserAgent() : null;
	}

	@Override
	public final void getPlatformSpecificParams(Uri.Builder urlBuilder) {
		// Final, so appendBaseParams runs only when the policy reports sandbox, whatever a
		// subclass overrides.
		if (getPolicy().isSandbox()) {
			appendBaseParams(urlBuilder);
		}
	}

	@Override
	public final void sign(Uri.Builder builder, SignKeyProvider signKeyProvider) {
		if (getPolicy().isSecure()) {
			appendSignature(builder, signKeyProvider);
		}
	}

	protected String buildUserAgent() {
		String updateInfo = "mobmail android ";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails, the agent stays as the bare prefix.
			updateInfo += info.versionName + " " + info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			log.e("error while retrieving app version info", e);
		}
		return updateInfo;
	}

	protected void appendBaseParams(Uri.Builder builder) {
        DeviceInfoProvider deviceInfoHelper = DeviceInfoProvider.get(context);

		builder.appendQueryParameter("mp", "android").appendQueryParameter("mmp", "mail");
		// True by default; MailApiHostProvider turns it off. When on, DeviceID is appended even if
		// its value is empty.
		if (shouldSendDeviceId()) {
			builder.appendQueryParameter("DeviceID", deviceInfoHelper.getDeviceId());
		}
		builder.appendQueryParameter("client", "mobile");
		// udid and instanceid are skipped when null or empty.
		appendIfPresent(builder, "udid", deviceInfoHelper.getUdid());
		appendIfPresent(builder, "instanceid", FirebaseInstanceId.getInstance().getId());
        // Device info stored in the bundle replaces the provider's device info when present.
        getDeviceInfo(deviceInfoHelper).appendQueryParameters(builder);
		appendIdfa(builder);

		// Each bundle value is copied under a different query name; for example, bundle key
		// authCurrent becomes current. Absent keys are skipped.
		if (params != null) {
			appendFromBundle(builder, "appsflyerid", "extenid");
			appendFromBundle(builder, "current", "authCurrent");
			appendFromBundle(builder, "first", "authFirst");
		}

    }

	protected void appendIdfa(Uri.Builder builder) {
		String idfa = getIdfa();
		if (idfa != null) {
			builder.appendQueryParameter("idfa", idfa);
		}
	}

	private void appendIfPresent(Uri.Builder urlBuilder, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			urlBuilder.appendQueryParameter(key, value);
		}
	}

    private void appendFromBundle(Uri.Builder urlBuilder, String dstKey, String srcKey) {
        // Only reached when params is non-null, as checked by the caller.
        String value = params.getString(srcKey);
        if (value != null) {
            urlBuilder.appendQueryParameter(dstKey, value);
        }
    }

	protected void appendSignature(Uri.Builder builder, SignKeyProvider signKeyProvider) {
		builder.appendQueryParameter("md5_signature", signKeyProvider.getSignKey());
	}

    protected DeviceInfo getDeviceInfo(DeviceInfoProvider deviceInfoHelper) {
        if (params != null && params.containsKey("deviceInfo")) {
            // Assumes the bundle entry is a DeviceInfo; any other serializable value throws
            // ClassCastException.
            return (DeviceInfo) params.getSerializable("deviceInfo");
        }
        return deviceInfoHelper.getDeviceInfo();
    }

	protected String getIdfa() {
		return AdvertisingInfo.getAdvertisingId(context);
	}

	public static void clearPreferences(Context context, String type) {
		// Rebuilds the same key strings as the constructor. After removal, getScheme and getHost
		// fall back to the resource defaults.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String schemeKey = "ru.pelraro.preference_scheme_" + type;
		String hostKey = "ru.pelraro.preference_host_" + type;
		preferences.edit().remove(schemeKey).remove(hostKey).apply();
	}

	protected HostProvider.ConnectionFlags getPolicy() {
		return policy;
	}

	protected boolean shouldSendDeviceId() {
		return true;
	}
}
