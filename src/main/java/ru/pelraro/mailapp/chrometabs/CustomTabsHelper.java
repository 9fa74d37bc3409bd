package ru.pelraro.mailapp.chrometabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a browser package that supports custom tabs for a view intent.
 */
public final class CustomTabsHelper {

    private CustomTabsHelper() {
    }

    /**
     * The default handler of the intent wins if it supports custom tabs; otherwise the first
     * supporting package; null if none does.
     */
    @Nullable
    public static String getCustomTabsPackage(@NonNull Context context, @NonNull Intent viewIntent) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
        String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null
                ? defaultInfo.activityInfo.packageName : null;
        List<String> supporting = new ArrayList<>();
        List<ResolveInfo> handlers = pm.queryIntentActivities(viewIntent, 0);
        if (handlers != null) {
            for (ResolveInfo info : handlers) {
                Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
                serviceIntent.setPackage(info.activityInfo.packageName);
                if (pm.resolveService(serviceIntent, 0) != null) {
                    supporting.add(info.activityInfo.packageName);
                }
            }
        }
        if (supporting.isEmpty()) {
            return null;
        }
        if (defaultPackage != null && supporting.contains(defaultPackage)) {
            return defaultPackage;
        }
        return supporting.get(0);
    }

    /**
     * Builds the plain view intent used to look up handlers of a URL.
     */
    public static class DefaultIntentFactory {

        private final Uri mUri;

        private DefaultIntentFactory(Uri uri) {
            mUri = uri;
        }

        public static DefaultIntentFactory getInstance(Uri uri) {
            return new DefaultIntentFactory(uri);
        }

        public Intent makeIntent() {
            Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            return intent;
        }
    }
}
