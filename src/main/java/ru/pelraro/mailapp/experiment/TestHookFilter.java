/*
 * Wraps another experiment filter so that a boolean in the default shared preferences can force
 * acceptance or rejection for testing, with the policy fixed once at construction.
 */
package ru.pelraro.mailapp.experiment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TestHookFilter implements ExperimentFilter {
    private final ExperimentFilter delegate;
    private final ForcePolicy policy;

    public TestHookFilter(Context context, ExperimentFilter delegate) {
        this.delegate = delegate;
        policy = readForcePolicy(context);
    }

    private ForcePolicy readForcePolicy(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The comparison of two fixed strings is false, so forcing applies only when the
        // force_filter_accept key is stored; its value then picks accept or deny.
        if ("release".equals("mailUiTest") || preferences.contains("force_filter_accept")) {
            if (preferences.getBoolean("force_filter_accept", false)) {
                return ForcePolicy.FORCE_ACCEPT;
            } else {
                return ForcePolicy.FORCE_DENY;
            }
        }
        return ForcePolicy.DO_NOT_FORCE;
    }

    @Override
    public boolean accept() {
        // The policy does not follow later preference changes, which take effect only in a new
        // filter; only DO_NOT_FORCE reaches the delegate.
        switch (policy) {
            case FORCE_DENY:
                return false;
            case FORCE_ACCEPT:
                return true;
            case DO_NOT_FORCE:
            default:
                return delegate.accept();
        }
    }

    private enum ForcePolicy {
        FORCE_DENY,
        FORCE_ACCEPT,
        DO_NOT_FORCE
    }
}
