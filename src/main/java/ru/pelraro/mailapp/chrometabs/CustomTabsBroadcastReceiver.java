/*
 * Each of the three actions reads the page URL from the intent data. Share sends it as plain text
 * through a chooser, copy puts it on the clipboard, and open offers a chooser of apps that can
 * view it. A missing URL or action, or an action not listed here, does nothing.
 */
package ru.pelraro.mailapp.chrometabs;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.my.mail.R;

/**
 * Handles the share, copy link and open in actions of a custom tab; the tab passes the page URL
 * as the intent data.
 */
public class CustomTabsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action names matched in onReceive; package-private, so only code in this package can refer
     * to them.
     */
    static final String ACTION_SHARE = "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_share";
    static final String ACTION_COPY = "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_copy";
    static final String ACTION_OPEN = "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_open";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        if (url == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_SHARE:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, url);
                startChooser(context, share, context.getString(R.string.share_title));
                break;
            case ACTION_COPY:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The URL serves as both the clip's label and its text.
                clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
                break;
            case ACTION_OPEN:
                startChooser(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                        context.getString(R.string.action_open_in));
                break;
            default:
                break;
        }
    }

    private static void startChooser(Context context, Intent target, String title) {
        Intent chooser = Intent.createChooser(target, title);
        // A receiver's context is not an activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
