// Stands in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves
// here: only its bidder-token accessor, a(context), which gives no buyer id.
package com.facebook.ads;

import android.content.Context;

public class f {

    public static String a(Context context) {
        return null;
    }
}
