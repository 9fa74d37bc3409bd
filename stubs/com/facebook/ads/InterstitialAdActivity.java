// Stands in for com.facebook.ads.InterstitialAdActivity of the Facebook Audience Network SDK, which
// no registry here serves: the activity the SDK shows full-screen ads in; this one shows nothing.
package com.facebook.ads;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
