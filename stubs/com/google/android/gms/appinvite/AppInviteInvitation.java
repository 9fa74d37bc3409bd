// Stands in for com.google.android.gms.appinvite.AppInviteInvitation of Google Play services, which
// no registry here serves: builds a plain invite intent carrying the given texts; nothing handles it.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";

    public static class IntentBuilder {

        private final Intent mIntent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(CharSequence title) {
            mIntent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            mIntent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra("deepLink", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            mIntent.putExtra("customImage", image);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            mIntent.putExtra("trackingId", trackingId);
            return this;
        }

        public Intent build() {
            return new Intent(mIntent);
        }
    }
}
