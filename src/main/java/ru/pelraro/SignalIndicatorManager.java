/*
 * Keeps one signal indicator per connection-quality source and switches them all on or off
 * together. Each enum constant names a ConnectionClassManager class. Enabling looks that class up
 * in the locator and adds the indicator as a listener; disabling removes and releases it.
 */
package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.utils.Locator;

public class SignalIndicatorManager {

    /**
     * COMPOSITE uses the ConnectionClassManager interface itself as its locator key.
     */
    public enum SignalIndicatorNotifier {
        FACEBOOK(101, "Facebook signal indicator", FacebookConnectionManager.class),
        HARDWARE(102, "Hardware signale indicator", BroadcastConnectionManager.class),
        NTP(103, "NTP signal indicator", SpeedTestConnectionManager.class),
        COMPOSITE(104, "Composite signal indicator", ConnectionClassManager.class);


        int id;
        String title;
        Class<? extends ConnectionClassManager> clazz;

        SignalIndicatorNotifier(int id, String title, Class<? extends ConnectionClassManager> clazz) {
            this.id = id;
            this.title = title;
            this.clazz = clazz;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Class<? extends ConnectionClassManager> getManagerClass() {
            return clazz;
        }
    }

    private final Context context;
    private final Map<SignalIndicatorNotifier, SignalIndicator> indicators;

    public SignalIndicatorManager(Context context) {
        this.context = context;
        indicators = new HashMap<>();
    }

    public void registerIndicator(SignalIndicatorNotifier type, SignalIndicator indicator) {
        // Registering a type again replaces the earlier indicator without detaching it from its
        // manager.
        synchronized (this) {
            indicators.put(type, indicator);
        }
    }

    public void setIndicatorsEnabled(boolean indicatorsEnabled) {
        synchronized (this) {
            // Managers are located on each call; an indicator registered after enabling gets no
            // listener until the next call.
            for (SignalIndicatorNotifier key : indicators.keySet()) {
                ConnectionClassManager manager = Locator.from(context).locate(key.getManagerClass());
                if (indicatorsEnabled) {
                    manager.addListener(indicators.get(key));
                } else {
                    manager.removeListener(indicators.get(key));
                    // Released indicators stay in the map, so a later enable re-adds the same
                    // instances.
                    indicators.get(key).release();
                }
            }
        }
    }

    public static boolean isAlphaOrDebugBuild() {
        //noinspection ConstantConditions
        return "release".equals("alpha") || "release".equals("branchAlpha") || "release".equals("debug");
    }
}
