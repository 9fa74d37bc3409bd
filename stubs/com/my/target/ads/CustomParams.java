// Stands in for com.my.target.ads.CustomParams of the myTarget ad SDK, which no registry serves:
// keeps the targeting values it is given; nothing sends them.
package com.my.target.ads;

import java.util.HashMap;
import java.util.Map;

public class CustomParams {

    private String[] mEmails = new String[0];
    private final Map<String, String> mCustomParams = new HashMap<>();

    public void setEmails(String[] emails) {
        mEmails = emails;
    }

    public String[] getEmails() {
        return mEmails;
    }

    public void setCustomParam(String key, String value) {
        mCustomParams.put(key, value);
    }

    public String getCustomParam(String key) {
        return mCustomParams.get(key);
    }
}
