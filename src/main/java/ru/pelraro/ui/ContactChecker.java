package ru.pelraro.ui;

/**
 * The "contact" value of the licence agreement events: whether the user agreed to receive
 * newsletters. Without an answer there is nothing to report and the event is dropped.
 */
public class ContactChecker {

    private boolean mTrackingDisabled;

    public String getContactValue(Boolean newslettersAccepted) {
        if (newslettersAccepted == null) {
            mTrackingDisabled = true;
            return null;
        }
        return newslettersAccepted ? "yes" : "no";
    }

    public boolean isTrackingDisabled() {
        return mTrackingDisabled;
    }
}
