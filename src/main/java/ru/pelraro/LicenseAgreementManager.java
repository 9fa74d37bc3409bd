/*
 * Decides whether the user must accept the license agreement. It compares the agreement date from
 * the current configuration with the present time and with the stored privacy-policy acceptance
 * date. It also calls the registered listeners whenever notifyAccepted is invoked.
 */
package ru.pelraro;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.TimeUtils;

@LogConfig(logLevel = Level.D, logTag = "LicenseAgreementManager")
public class LicenseAgreementManager {

    private static final Log log = Log.getLog(LicenseAgreementManager.class);
    private final CopyOnWriteArrayList<LicenseAcceptedListener> listeners;
    private final Context context;

    public LicenseAgreementManager(Context context) {
        this.listeners = new CopyOnWriteArrayList<>();
        this.context = context;
    }

    public static LicenseAgreementManager from(Context context) {
        return Locator.from(context).locate(LicenseAgreementManager.class);
    }

    public void addListener(LicenseAcceptedListener acceptedListener) {
        listeners.add(acceptedListener);
    }

    public void removeListener(LicenseAcceptedListener acceptedListener) {
        listeners.remove(acceptedListener);
    }

    public void notifyAccepted() {
        log.d("Notify listeners about accept license agreement");
        for (LicenseAcceptedListener listener : listeners) {
            listener.onAgreementAccepted();
        }
    }

    public boolean needsAgreement() {
        // True when the configuration has no agreement date, or when isAgreementCurrent rejects
        // the date.
        return getAgreementDate() == null || !isAgreementCurrent();
    }

    public boolean hasAgreement() {
        return getAgreementDate() != null;
    }

    /**
     * All three conditions must hold. The agreement date must exist. The present time must be on
     * the same day as that date or after it, as TimeUtils judges. The privacy-policy acceptance
     * date must be absent or before the agreement date. For example, an agreement dated yesterday
     * with the policy accepted last week passes, while a policy accepted after the agreement date
     * fails.
     */
    public boolean isAgreementCurrent() {
        Date licenseAgreementDate = getAgreementDate();
        Date privacyPolicyAcceptanceDate = CommonDataManager.getPrivacyPolicyAcceptanceDate(context);
        Date currentSystemDate = new Date();
        return licenseAgreementDate != null && (TimeUtils.isSameDay(currentSystemDate.getTime(), licenseAgreementDate.getTime()) || TimeUtils.isAfter(currentSystemDate.getTime(), licenseAgreementDate.getTime())) && (privacyPolicyAcceptanceDate == null || TimeUtils.isBefore(privacyPolicyAcceptanceDate.getTime(), licenseAgreementDate.getTime()));
    }

    public Date getAgreementDate() {
        // Read from the configuration on every call, so a new configuration changes the answer
        // immediately.
        return ConfigurationRepository.from(context).getConfiguration().getLicenseAgreementDate();
    }

    public interface LicenseAcceptedListener {
        void onAgreementAccepted();
    }
}
