/*
 * Turns a compose link into an ACTION_SENDTO intent for SharingActivity. The link is either a
 * plain mailto: URI or an http(s) link on the hosts in URL_PATTERN that carries a mailto query
 * parameter. Any other link gives null.
 */
package ru.pelraro.mailapp.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailapp.navigation.NavigationResult;
import ru.pelraro.mailapp.navigation.result.IntentNavigationResult;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;

public class MailtoHandler extends UrlHandler {
    /**
     * The whole decoded string must match. For a web compose link ending in ?mailto=a@b, the text
     * after mailto= is group 5; a plain mailto:a@b matches only the second alternative and sits in
     * group 6.
     */
    private static final Pattern URL_PATTERN = Pattern
            .compile("((http|https)://(.*mail\\.ru|.*my\\.com)/(cgi-bin/sentmsg|compose/)\\?mailto=(.*?)$)|(mailto:.*$)");

    public MailtoHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        // Decoding first lets an encoded address such as mailto=a%40b match the pattern and reach
        // the intent as a@b.
        String value = Uri.decode(url);
        Matcher matcher = URL_PATTERN.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        // group 5 holds the address of a web compose link, group 6 a plain mailto: link
        String mailto;
        if (matcher.group(5) == null) {
            mailto = matcher.group(6);
        } else {
            mailto = matcher.group(5);
        }
        if (mailto != null) {
            Intent intent = WriteActivity.createIntent(getContext(), SharingActivity.class);
            // For a web link the data is whatever followed mailto=, which need not itself start
            // with mailto:.
            intent.setData(Uri.parse(mailto)).setAction(Intent.ACTION_SENDTO);
            return new IntentNavigationResult(intent);
        }
        return null;
    }
}
