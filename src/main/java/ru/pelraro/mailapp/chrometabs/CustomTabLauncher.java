/*
 * Opens a URL either in the system browser or in a styled custom tab, depending on a user setting
 * read at open time. Callers build an instance with create, may set intent flags with withFlags,
 * then call open; the same flags are added to whichever intent is launched. The custom tab path
 * adds a share button and two menu items that each broadcast to CustomTabsBroadcastReceiver. It
 * falls back to the browser path when no custom tab package is found. Launch failures on either
 * path end in a message shown to the user.
 */
package ru.pelraro.mailapp.chrometabs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.navigation.launch.ActivityNavigationContext;
import ru.pelraro.mailapp.navigation.launch.ContextNotifier;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.ActivityResolver;

/**
 * Able to launch customTab and fallback to default browser if customTab not available
 * Has default config for broadcast receiver for share action, open in, copy link and default toolbar color
 */
@LogConfig(logTag = "CustomTab")
public class CustomTabLauncher {

    private static final Log log = Log.getLog(CustomTabLauncher.class);

    /**
     * Intent flags added to the launched intent on both paths; 0 adds none. Must be set by
     * withFlags before open, since the flags are read only at launch time.
     */
    private int flags = 0;
    private @NonNull
    final String url;

    private CustomTabLauncher(@NonNull String url) {
        this.url = url;
    }

    public static CustomTabLauncher create(@NonNull String url) {
        return new CustomTabLauncher(url);
    }

    /**
     * Open with given flags on browser or not
     * @param flags flags to apply
     * @return this
     */
    public CustomTabLauncher withFlags(int flags) {
        // Replaces rather than merges any earlier flags: withFlags(A).withFlags(B) launches with B
        // only.
        this.flags = flags;
        return this;
    }

    public void open(@NonNull Context context) {
        // The setting is read on every call, so a change takes effect on the next open without
        // rebuilding the launcher.
        if (BaseSettingsActivity.shouldOpenLinksInBrowser(context)) {
            openInBrowser(context, Uri.parse(url));
        } else {
            openInCustomTab(context);
        }
    }

    private void openInCustomTab(@NonNull final Context context) {
        final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setShowTitle(true);
        intentBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.action_bar_bg));
        final String shareTitle = context.getString(R.string.share_title);
        // The share button, copy item and open-in item differ only in the action string passed to
        // createActionIntent, and the receiver tells them apart by that action.
        intentBuilder.setActionButton(createShareIcon(context), shareTitle,
                createActionIntent(context, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_share"));
        intentBuilder.addMenuItem(context.getString(R.string.action_copy_link), createActionIntent(context, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_copy"));
        intentBuilder.addMenuItem(context.getString(R.string.action_open_in), createActionIntent(context, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_open"));
        intentBuilder.setCloseButtonIcon(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back));
        intentBuilder.setStartAnimations(context, R.anim.activity_open_in, R.anim.activity_exit_in);
        intentBuilder.setExitAnimations(context, R.anim.activity_open_out, R.anim.activity_exit_out);
        // If no custom tab package is found, the callback reopens the same parsed Uri through
        // openInBrowser, so flags and error handling match the browser path.
        launchCustomTab(context, intentBuilder.build(), Uri.parse(url), new FallbackCallback() {
            @Override
            public void onFallback(@NonNull Context context, @NonNull Uri uri) {
                openInBrowser(context, uri);
            }
        });
    }

    @NonNull
    private Bitmap createShareIcon(Context context) {
        // Draws the share drawable into a square bitmap whose side is the ic_action_share_size
        // dimension in pixels, because the toolbar button takes a Bitmap rather than a Drawable.
        final int size = context.getResources().getDimensionPixelSize(R.dimen.ic_action_share_size);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Drawable drawable = context.getDrawable(R.drawable.ic_action_share);
        // Focused and enabled states are set before drawing so a state-dependent drawable renders
        // in its active look.
        drawable.setState(new int[]{android.R.attr.state_window_focused, android.R.attr.state_enabled});
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private PendingIntent createActionIntent(@NonNull Context context, @NonNull String action) {
        // The explicit component plus setPackage keeps the broadcast inside this app.
        final Intent intent = new Intent(context.getApplicationContext(), CustomTabsBroadcastReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // Request code and flags are both 0, so these PendingIntents are told apart only by their
        // intents. The three calls in openInCustomTab stay distinct because their actions differ,
        // and a repeated call with the same action matches the earlier one.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    private void launchCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri url, FallbackCallback callback) {
        // Asks CustomTabsHelper for a package that can show this url as a custom tab; null means
        // none was found.
        String packageName = CustomTabsHelper.getCustomTabsPackage(
                context, CustomTabsHelper.DefaultIntentFactory.getInstance(url).makeIntent()
        );
        if (packageName == null) {
            if (callback != null) {
                callback.onFallback(context, url);
            }
            return;
        }
        // Pinning the package sends launchUrl to the chosen provider; flags are added only once a
        // provider is known.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.intent.addFlags(flags);
        try {
            customTabsIntent.launchUrl(context, url);
        } catch (ActivityNotFoundException e) {
            log.e("No apps can be found to open this url", e);
            final String scheme = url.getScheme();
            if (scheme != null) {
                final String messageError = String.format(context.getString(R.string.no_app_to_open_link), scheme);
                // Activities show the message through their navigation context, and other contexts
                // use ContextNotifier.
                if (context instanceof Activity) {
                    new ActivityNavigationContext(((Activity) context)).showMessage(messageError);
                } else {
                    new ContextNotifier(context).showMessage(messageError);
                }
            }
        }
    }

    private void openInBrowser(@NonNull Context context, @NonNull Uri url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(url);
        intent.addFlags(flags);
        // Resolves which activity would handle the view intent; withDefault(null) makes a failed
        // lookup read as no handler, so startActivity runs only when one exists.
        final ComponentName targetBrowser = ActivityResolver.from(context).resolveActivity(intent).withDefault(null).call();
        if (targetBrowser == null) {
            final String messageError = context.getString(R.string.no_browser_to_open_link);
            if (context instanceof Activity) {
                new ActivityNavigationContext(((Activity) context)).showMessage(messageError);
            } else {
                new ContextNotifier(context).showMessage(messageError);
            }
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Called by launchCustomTab when no custom tab package is found, with the context and Uri it
     * was given.
     */
    public interface FallbackCallback {
        void onFallback(@NonNull Context context, @NonNull Uri url);
    }

}
