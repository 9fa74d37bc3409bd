/*
 * On a tap, opens its url with an ACTION_VIEW intent and then reports the url to an optional
 * listener.
 */
package ru.pelraro.util.span;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.style.ClickableSpan;
import android.view.View;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A link in a text: a tap opens the url in a browser and tells the listener which url it was.
 */
@LogConfig(logLevel = Level.D, logTag = "LinkSpan")
public class LinkSpan extends ClickableSpan {

    private static final Log LOG = Log.getLog(LinkSpan.class);

    private final Context mContext;
    private final String mUrl;
    private final LinkClickListener mListener;

    public LinkSpan(Context context, String url, LinkClickListener listener) {
        mContext = context;
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // NEW_TASK is needed because the stored context need not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the url, the tap is only logged, and the listener is still
            // told.
            LOG.e("No activity to open " + mUrl, e);
        }
        // A null listener is allowed; then only the browser launch happens.
        if (mListener != null) {
            mListener.onLinkClicked(mUrl);
        }
    }

    public interface LinkClickListener {
        void onLinkClicked(@NonNull String url);
    }
}
