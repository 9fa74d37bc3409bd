/*
 * Describes a request for interstitial ad content at one location, with the ad type fixed to
 * interstitial.
 */
package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.content.Advertising;

/**
 * Asks for the interstitial of one location.
 */
public class InterstitialAdvertisingContentInfo extends AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    public InterstitialAdvertisingContentInfo(Advertising.Location location) {
        super(location, Advertising.Type.INTERSTITIAL);
    }

    @Override
    public <T> T acceptVisitor(Visitor<T> visitor) {
        // Dispatches to the interstitial branch of the visitor and passes only the location, since
        // the type is already implied.
        return visitor.visitInterstitial(getLocation());
    }
}
