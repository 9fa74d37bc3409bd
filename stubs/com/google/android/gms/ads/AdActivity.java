// Stands in for com.google.android.gms.ads.AdActivity of the Google Mobile Ads SDK, which no
// registry here serves: the activity the SDK shows full-screen ads in; this one shows nothing.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
