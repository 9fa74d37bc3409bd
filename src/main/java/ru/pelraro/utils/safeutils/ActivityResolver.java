/*
 * Wraps PackageManager queries as deferred Callables, hands each to CatchingCall and returns it as
 * a SafeCall. The package manager is fetched once from the context when the resolver is built, and
 * every query shares it; nothing is asked of it until a Callable's call() runs.
 */
package ru.pelraro.utils.safeutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * PackageManager queries that never throw (the package manager may die with the system
 * server): each gives a SafeCall with a fallback value.
 */
public class ActivityResolver {

    private final PackageManager mPackageManager;

    private ActivityResolver(PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    public static ActivityResolver from(Context context) {
        return new ActivityResolver(context.getPackageManager());
    }

    public SafeCall<List<ResolveInfo>> queryIntentActivities(final Intent intent, final int flags) {
        // The intent and flags are final so that the anonymous Callable can capture them for the
        // later call.
        return new CatchingCall<>(new Callable<List<ResolveInfo>>() {
            @Override
            public List<ResolveInfo> call() {
                return mPackageManager.queryIntentActivities(intent, flags);
            }
        });
    }

    /**
     * The component that would handle the intent, or null when none does.
     */
    public SafeCall<ComponentName> resolveActivity(final Intent intent) {
        return new CatchingCall<>(new Callable<ComponentName>() {
            @Override
            public ComponentName call() {
                // Intent.resolveActivity gives the intent's explicit component when one is set;
                // otherwise it asks the package manager for the best match.
                return intent.resolveActivity(mPackageManager);
            }
        });
    }

    public SafeCall<ResolveInfo> resolveActivity(final Intent intent, final int flags) {
        return new CatchingCall<>(new Callable<ResolveInfo>() {
            @Override
            public ResolveInfo call() {
                return mPackageManager.resolveActivity(intent, flags);
            }
        });
    }

    /**
     * Fails (and so gives the fallback) when the package is not installed.
     */
    public SafeCall<PackageInfo> getPackageInfo(final String packageName) {
        return new CatchingCall<>(new Callable<PackageInfo>() {
            @Override
            public PackageInfo call() throws Exception {
                // Declares throws Exception because getPackageInfo throws the checked
                // NameNotFoundException; flags 0 asks for no optional sections such as activities
                // or permissions.
                return mPackageManager.getPackageInfo(packageName, 0);
            }
        });
    }

    public SafeCall<Boolean> hasSystemFeature(final String feature) {
        return new CatchingCall<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The boolean is boxed to fit the Callable's Boolean result.
                return mPackageManager.hasSystemFeature(feature);
            }
        });
    }
}
