/*
 * Declares the contract for an ad overlay shown over a view. Callers build an OverlayConfig with
 * the view, a listener for touches inside a rectangle, and named lists of extra codes, then pass
 * it to showOverlay. setParameters supplies the ad parameters and hide removes the overlay.
 * getOverlay returns a handle whose release method frees it.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AdvertisingParameters;

public interface AdsOverlay {

    public interface RectListener {
        /**
         * Receives the view under the overlay and the rectangle that was touched.
         */
        void onRectTouched(@NonNull View parentView, @NonNull RectF rect);
    }

    public interface Releasable {
        void release();
    }

    /**
     * Told each time the content under the overlay scrolls.
     */
    public interface ScrollCallback {
        void onScroll();
    }

    class OverlayConfig {
        @NonNull
        private View view;
        @NonNull
        private RectListener touchListener;
        @NonNull
        private Map<String, List<String>> extraParams = new HashMap<>();

        /**
         * Private so that instances come only from create, which fixes the view; the touch
         * listener stays unset until setTouchListener is called.
         */
        private OverlayConfig(@NonNull View view) {
            this.view = view;
        }

        public static OverlayConfig create(@NonNull View view) {
            return new OverlayConfig(view);
        }

        public OverlayConfig setTouchListener(@NonNull RectListener touchListener) {
            this.touchListener = touchListener;
            return this;
        }

        /**
         * Returns this so the call can be chained after create.
         */
        public OverlayConfig putExtra(@NonNull String name, @NonNull List<String> codes) {
            extraParams.put(name, codes);
            return this;
        }

        View getView() {
            return view;
        }

        RectListener getTouchListener() {
            return touchListener;
        }

        Map<String, List<String>> getExtras() {
            // A read-only view over the live map, so later putExtra calls still show through it.
            return Collections.unmodifiableMap(extraParams);
        }
    }

    void showOverlay(OverlayConfig config);

    Releasable getOverlay();

    void setParameters(AdvertisingParameters advertisingParameters);

    void hide();
}
