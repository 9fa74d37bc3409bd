/*
 * Builds the parameter set for a client configuration request by collecting device, app, network,
 * account and stored-config values once, inside the constructor of the nested Default class. Each
 * collected value sits in a final field whose @Param annotation names its GET or POST parameter.
 * Three of those annotations point at getters that reshape the value before it is sent. The
 * constructor's order matters: mAppVersion must be set before getBuildNumber runs, and
 * mBuildTypeProvider before getAppEnv runs. The equals and hashCode methods compare most of the
 * collected fields.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.my.mail.R;
import com.my.target.MyTargetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.deviceinfo.AndroidIdProvider;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.BetaStateProvider;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Only passes the MailboxContext on to BaseParams; every request field lives in the nested Default
 * class.
 */
@LogConfig(logLevel = Level.D, logTag = "OmicronParams")
public class OmicronParams extends BaseParams {

    private static final Log LOG = Log.getLog(OmicronParams.class);

    public OmicronParams(MailboxContext context) {
        super(context);
    }

    /**
     * Takes a snapshot of the device and app state when it is built; nothing is read again later,
     * so a new instance is needed to pick up changes.
     */
    public static class Default extends OmicronParams {

        private static final String REGEXP = "(\\d+\\.\\d+\\.\\d+)\\.(\\d+)\\s*(beta|alpha|public_beta)?";
        /**
         * Read from default SharedPreferences in the constructor, so it is null until something
         * stores "omicron_config_version".
         */
        @Param(httpMethod = HttpMethod.GET, paramName = "config_v")
        private final String mConfigVersion;
        @Param(httpMethod = HttpMethod.GET, paramName = "cond_s")
        private final String mConfigHash;
        @Param(httpMethod = HttpMethod.GET, paramName = "mytracker_id")
        private final String mMyTrackerId;
        @Param(httpMethod = HttpMethod.GET, paramName = "device_model")
        private final String vendorId;
        @Param(httpMethod = HttpMethod.GET, paramName = "connection_type")
        private final String connection;
        @Param(httpMethod = HttpMethod.GET, paramName = "device_width")
        private final Integer width;
        @Param(httpMethod = HttpMethod.GET, paramName = "device_height")
        private final Integer height;
        /**
         * Sent through getAccounts as one comma-separated string of account names, not as the raw
         * array.
         */
        @Param(httpMethod = HttpMethod.GET, paramName = "account", useGetter = true, getter = "getAccounts")
        private final Account[] accounts;
        @Param(httpMethod = HttpMethod.GET, paramName = "operator_name")
        private final String mSimOperatorName;
        @Param(httpMethod = HttpMethod.GET, paramName = "app_id")
        private final String mAppPackage;
        @Param(httpMethod = HttpMethod.GET, paramName = "device_id")
        private final String mAndroidId;
        @Param(httpMethod = HttpMethod.GET, paramName = "advertising_id")
        private final String mAdvertisingId;
        private final String mAppVersion;
        @Param(httpMethod = HttpMethod.GET, paramName = "os_version")
        private final String mOsVersion;
        @Param(httpMethod = HttpMethod.GET, paramName = "lang")
        private final String mLang;
        @Param(httpMethod = HttpMethod.GET, paramName = "timezone")
        private final String mTimezone;
        @Param(httpMethod = HttpMethod.GET, paramName = "current_session")
        private final String mSessionCurrent;
        @Param(httpMethod = HttpMethod.GET, paramName = "total_sessions")
        private final String mSessionTotal;
        @Param(httpMethod = HttpMethod.GET, paramName = "advertising_tracking_enabled")
        private final String mAdvertisingTracking;
        @Param(httpMethod = HttpMethod.GET, paramName = "app_build")
        private final String mBuildNumber;
        @Param(httpMethod = HttpMethod.GET, paramName = "app_version")
        private final String mVersionNumber;
        @Param(httpMethod = HttpMethod.GET, paramName = "segment")
        private final String mSegment;
        @Param(httpMethod = HttpMethod.GET, paramName = "app_env")
        private final String mAppEnv;
        /**
         * Sent through getSegments, which turns an empty list into null.
         */
        @Param(httpMethod = HttpMethod.GET, paramName = "segments", useGetter = true, getter = "getSegments")
        private final List<String> mSegments;
        @Param(httpMethod = HttpMethod.GET, paramName = "behaviorName", useGetter = true, getter = "getBehaviorName")
        private final String mBehaviorName;
        /**
         * The only POST parameter: a JSON object built from MyTargetUtils.collectInfo.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "rbfingerprint")
        private final String mRbFingerprint;
        /**
         * Not final and not sent; it is assigned in the constructor before getAppEnv, which reads
         * it.
         */
        private BuildTypeProvider mBuildTypeProvider;

        public Default(Context context, List<String> segments, String behaviorName, BuildTypeProvider buildTypeProvider) {
            super(null);
            mBehaviorName = behaviorName;
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            mConfigHash = preferences.getString("omicron_config_hash", null);
            mConfigVersion = preferences.getString("omicron_config_version", null);
            mSegment = preferences.getString("omicron_segment", null);
            mMyTrackerId = context.getString(R.string.adman_install_tracker_app_id);
            vendorId = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
            DeviceInfo deviceInfo = new ru.pelraro.deviceinfo.DeviceInfo(context);
            connection = getConnection(context);
            width = getScreenWidth(context);
            height = getScreenHeight(context);
            final AccountManagerWrapper authenticator = Authenticator.getAccountManagerWrapper(context);
            accounts = authenticator.getAccountsByType("com.my.mail");
            mSimOperatorName = retrieveOperatorName(context);
            mAppPackage = context.getPackageName();
            mAndroidId = new AndroidIdProvider().getAndroidId(context);
            mAdvertisingId = AdvertisingInfo.getAdvertisingId(context);
            mAppVersion = context.getPackageName() + context.getResources().getString(R.string.app_version);
            mOsVersion = deviceInfo.getOsVersion();
            mLang = deviceInfo.getLanguage();
            mTimezone = deviceInfo.getTimezone();
            mSessionCurrent = String.valueOf(NetworkUtils.getCurrentSession(context));
            mSessionTotal = String.valueOf(NetworkUtils.getTotalSessions(context));
            mAdvertisingTracking = AdvertisingInfo.isAdsEnabled(context);
            // Must come after mAppVersion is assigned, since getBuildNumber throws
            // IllegalArgumentException while mAppVersion is null.
            VersionInfo buildNumber = getBuildNumber();
            mBuildNumber = buildNumber.buildNumber;
            mVersionNumber = buildNumber.versionNumber;
            mBuildTypeProvider = buildTypeProvider;
            // Relies on mBuildTypeProvider being assigned on the line above.
            mAppEnv = getAppEnv(context);
            mSegments = segments;
            mRbFingerprint = getRbFingerprintInfo(MyTargetUtils.collectInfo(context));
        }

        /**
         * Lets tests supply their own BuildTypeProvider, so they can reach the alpha and beta
         * branches of getAppEnv.
         */
        @VisibleForTesting
        public static Default from(Context context, List<String> segments, String behaviorName, BuildTypeProvider buildTypeProvider) {
            return new Default(context, segments, behaviorName, buildTypeProvider);
        }

        /**
         * Uses ReleaseBuildTypeProvider, so the app_env value is decided by the BetaStateProvider
         * found through Locator.
         */
        public static Default from(Context context, List<String> segments, String behaviorName) {
            return new Default(context, segments, behaviorName, new ReleaseBuildTypeProvider());
        }

        /**
         * Maps a build-type name to "alpha", "beta" or "release" and maps unknown names to "". The
         * provider must not return null, because a switch on a null String throws
         * NullPointerException.
         */
        private String getAppEnv(Context context) {
            switch (mBuildTypeProvider.getBuildType()) {
                case "alpha":
                case "branchAlpha":
                case "debug":
                case "mailUiTest":
                case "unitTest":
                    return "alpha";
                case "beta":
                case "publicBeta":
                    return "beta";
                case "release":
                    final BetaStateProvider betaStateProvider = Locator.from(context).locate(BetaStateProvider.class);
                    if (betaStateProvider.isBetaVersion(context)) {
                        return "beta";
                    } else { return "release"; }
                default:
                    return "";
            }
        }

        private VersionInfo getBuildNumber() {
            if (mAppVersion == null) {
                throw new IllegalArgumentException("mAppVersion not initialized!!!");
            }
            List<String> matchResults = getMatchResults(mAppVersion);
            // Each match adds three entries, so a size of 2 or more means at least one match was
            // found.
            if (matchResults.size() >= 2) {
                String buildNumber = matchResults.get(1);
                String versionNumber = matchResults.get(0);
                return new VersionInfo(buildNumber, versionNumber);
            } else {
                return new VersionInfo(null, null);
            }
        }

        /**
         * Returns the three groups of every match in order. Group 3 is added as null when there is
         * no channel suffix, so the list length is always a multiple of three.
         */
        public static List<String> getMatchResults(String appVersion) {
            Pattern p = Pattern.compile(REGEXP);
            List<String> matchResult = new ArrayList<>();
            Matcher m = p.matcher(appVersion);
            try {
                while (m.find()) {
                    matchResult.add(m.group(1));
                    matchResult.add(m.group(2));
                    matchResult.add(m.group(3));
                }
            } catch (RuntimeException ignored) {
            }
            return matchResult;
        }

        private int getScreenWidth(Context context) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        private int getScreenHeight(Context context) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }

        /**
         * Reports "none" when there is no active or connected network and "wifi" for Wi-Fi. Every
         * other network type, Ethernet included, is reported as "mobile".
         */
        private String getConnection(Context context) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                // Locale.ENGLISH keeps the lowercase form the same on every device, whatever its
                // language.
                return NetworkStateReceiver.NetworkState.NONE.toString().toLowerCase(Locale.ENGLISH);
            }
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkStateReceiver.NetworkState.WIFI.toString().toLowerCase(Locale.ENGLISH);
                default:
                    return NetworkStateReceiver.NetworkState.MOBILE.toString().toLowerCase(Locale.ENGLISH);
            }
        }

        /**
         * Puts ", " before each name and then strips the first one, so names "a" and "b" give "a,
         * b". An empty array gives "".
         */
        public String getAccounts() {
            StringBuilder result = new StringBuilder();
            for (Account account : accounts) {
                result.append(", ").append(account.name);
            }
            // replaceFirst treats its first argument as a regex; ", " has no special characters,
            // so it matches literally.
            return result.toString().replaceFirst(", ", "");
        }

        /**
         * Returns null for an empty list instead of an empty string.
         */
        public String getSegments() {
            return mSegments.isEmpty() ? null : TextUtils.join(",", mSegments);
        }

        /**
         * Maps both null and "" to null.
         */
        public String getBehaviorName() {
            return TextUtils.isEmpty(mBehaviorName) ? null : mBehaviorName;
        }

        /**
         * Logs the whole JSON at debug level before returning it.
         */
        private String getRbFingerprintInfo(Map<String, String> fingerprintInfo) {
            final String json = collectToJson(fingerprintInfo).toString();
            LOG.d("Fingerprint info json : \n" + json);
            return json;
        }

        private JSONObject collectToJson(Map<String, String> fingerprintInfo) {
            JSONObject jsonObject = new JSONObject();
            try {
                // A JSONException stops the loop, so the returned object keeps only the entries
                // added before the failure.
                for (Map.Entry<String, String> entry : fingerprintInfo.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                LOG.e("Error while transforming to json", e);
            }
            return jsonObject;
        }

        @Nullable
        private String retrieveOperatorName(Context context) {
            try {
                final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getSimOperatorName();
            } catch (IllegalStateException ignored) {
                return null;
            }
        }

        /**
         * Compares the class and BaseParams state, then the listed fields. mConfigVersion,
         * mConfigHash, mSegment, mMyTrackerId, mAppEnv and mRbFingerprint take no part in
         * equality.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Default aDefault = (Default) o;
            return Objects.equals(vendorId, aDefault.vendorId) &&
                    Objects.equals(connection, aDefault.connection) &&
                    Objects.equals(width, aDefault.width) &&
                    Objects.equals(height, aDefault.height) &&
                    Arrays.equals(accounts, aDefault.accounts) &&
                    Objects.equals(mAdvertisingId, aDefault.mAdvertisingId) &&
                    Objects.equals(mSimOperatorName, aDefault.mSimOperatorName) &&
                    Objects.equals(mOsVersion, aDefault.mOsVersion) &&
                    Objects.equals(mLang, aDefault.mLang) &&
                    Objects.equals(mTimezone, aDefault.mTimezone) &&
                    Objects.equals(mSessionTotal, aDefault.mSessionTotal) &&
                    Objects.equals(mSessionCurrent, aDefault.mSessionCurrent) &&
                    Objects.equals(mVersionNumber, aDefault.mVersionNumber) &&
                    Objects.equals(mBuildNumber, aDefault.mBuildNumber) &&
                    Objects.equals(mAdvertisingTracking, aDefault.mAdvertisingTracking) &&
                    Objects.equals(mAppPackage, aDefault.mAppPackage) &&
                    Objects.equals(mAndroidId, aDefault.mAndroidId) &&
                    Objects.equals(mAppVersion, aDefault.mAppVersion) &&
                    Objects.equals(mSegments, aDefault.mSegments) &&
                    Objects.equals(mBehaviorName, aDefault.mBehaviorName);
        }

        /**
         * Hashes the same fields that equals compares, then mixes in the array's content hash with
         * the usual factor of 31, so it stays consistent with Arrays.equals.
         */
        @Override
        public int hashCode() {
            int result = Objects.hash(super.hashCode(), vendorId, connection, width, height, mAdvertisingId, mSimOperatorName, mOsVersion,
                    mLang, mTimezone, mSessionTotal, mSessionCurrent, mVersionNumber, mBuildNumber, mAdvertisingTracking, mAppPackage,
                    mAndroidId, mAppVersion, mSegments, mBehaviorName);
            return 31 * result + Arrays.hashCode(accounts);
        }

        /**
         * Holds the pair returned by getBuildNumber; both parts are null when the version text
         * does not match.
         */
        private static class VersionInfo {
            private final String buildNumber;
            private final String versionNumber;

            private VersionInfo(String buildNumber, String versionNumber) {
                this.buildNumber = buildNumber;
                this.versionNumber = versionNumber;
            }
        }

        /**
         * Supplies the build-type name that getAppEnv switches on.
         */
        public interface BuildTypeProvider {
            String getBuildType();
        }

        /**
         * Always reports "release".
         */
        static class ReleaseBuildTypeProvider implements BuildTypeProvider {

            @Override
            public String getBuildType() {
                return "release";
            }
        }

    }
}
