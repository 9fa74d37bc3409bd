package ru.pelraro.ui;

import android.support.annotation.Nullable;

/**
 * Keeps the read screen's header below the host's toolbar. The padding is set again when a message
 * is shown and when the screen comes back; it animates only for the message on screen.
 */
public class HeaderPaddingHelper {

    public interface Listener {
        void onPaddingChanged(boolean animate);
    }

    @Nullable
    private final MailViewHost mHost;
    private final Listener mListener;
    @Nullable
    private String mMailMessageId;

    public HeaderPaddingHelper(@Nullable MailViewHost host, Listener listener) {
        mHost = host;
        mListener = listener;
    }

    public void update(String mailMessageId) {
        mMailMessageId = mailMessageId;
        mListener.onPaddingChanged(isShown());
    }

    public void onResume() {
        // Until a message is shown there is no header to move.
        if (mMailMessageId != null) {
            mListener.onPaddingChanged(false);
        }
    }

    private boolean isShown() {
        return mHost != null && mMailMessageId != null && mHost.isMessageVisible(mMailMessageId);
    }
}
