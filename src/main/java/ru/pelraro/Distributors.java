package ru.pelraro;

import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Distributor;

/**
 * The partner build the app was installed from: the first configured distributor whose build info
 * matches this device, else the default (empty name). Also keeps the ad placement ids read from it.
 */
public final class Distributors {

    private static final String VARIABLE_PLACEMENT_ID = "placement_id";
    private static final String VARIABLE_PUB_NATIVE_ID = "pub_native_id";
    private static final String VARIABLE_INSTALL_CAMPAIGN_ID = "install_campaign_id";

    private static volatile String sPlacementId;
    private static volatile String sPubNativeId;
    private static volatile String sInstallCampaignId;

    private Distributors() {
    }

    public static Distributor getDistributor(Context context) {
        List<Distributor> distributors = ConfigurationRepository.from(context).getConfiguration().getAllDistributors();
        Distributor.BuildInfo device = Distributor.BuildInfo.defaultInstance();
        for (Distributor distributor : distributors) {
            // Null fields of the configured build info match any value of the device.
            if (distributor.getBuildInfo() != null && distributor.getBuildInfo().equals(device)) {
                return distributor;
            }
        }
        return Distributor.defaultInstance();
    }

    /**
     * The source of the first install is the partner build itself.
     */
    public static Distributor getFirstSource(Context context) {
        return getDistributor(context);
    }

    public static String getPlacementId(Context context) {
        return readVariable(getDistributor(context), VARIABLE_PLACEMENT_ID);
    }

    public static String getPubNativeId(Context context) {
        return readVariable(getDistributor(context), VARIABLE_PUB_NATIVE_ID);
    }

    public static String getInstallCampaignId(Context context) {
        return readVariable(getDistributor(context), VARIABLE_INSTALL_CAMPAIGN_ID);
    }

    /**
     * The campaign id last stored by setInstallCampaignId; null until the ad params were read.
     */
    public static String getInstallCampaignId() {
        return sInstallCampaignId;
    }

    public static void setInstallCampaignId(String installCampaignId) {
        sInstallCampaignId = installCampaignId;
    }

    public static void setPlacementId(String placementId) {
        sPlacementId = placementId;
    }

    public static void setPubNativeId(String pubNativeId) {
        sPubNativeId = pubNativeId;
    }

    /**
     * A variable is a regex over the build fingerprint; the value is its first group. Null when the
     * distributor has no such variable or the fingerprint does not match.
     */
    private static String readVariable(Distributor distributor, String name) {
        for (Distributor.Variable variable : distributor.getVariablies()) {
            if (name.equals(variable.getName()) && variable.getRegex() != null) {
                Matcher matcher = Pattern.compile(variable.getRegex()).matcher(String.valueOf(Build.FINGERPRINT));
                if (matcher.find()) {
                    return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                }
            }
        }
        return null;
    }
}
