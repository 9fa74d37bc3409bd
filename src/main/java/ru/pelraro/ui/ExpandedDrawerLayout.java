/*
 * A DrawerLayout that limits when it takes over touches. Every event passes first through a
 * gesture detector, whose scroll handler accepts a move only while it stays within a configured
 * angle of horizontal before the finger travels a catch distance; the same handler also switches
 * the drawer lock mode. The layout then intercepts only if three things hold: DrawerLayout itself
 * would intercept, the left drawer is visible or open or the detector accepted the move, and the
 * touch lies outside a strip over the accounts list. A drawer listener keeps dragState in step
 * with DrawerLayout's state so the scroll handler can react to settling.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.my.mail.R;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.utils.TouchUtils;
import ru.pelraro.fragments.view.ScrollTargetFinder;
import android.support.v4.widget.DrawerLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "ExpandedDrawerLayout")
public class ExpandedDrawerLayout extends DrawerLayout {

    private final static Log log = Log.getLog(ExpandedDrawerLayout.class);

    private final GestureDetector gestureDetector;
    @Nullable
    private View accountsView;
    /**
     * Filled on the first intercepted event from the accounts view's on-screen rectangle, with its
     * horizontal span replaced by 0 to the drawer width.
     */
    private final Rect drawerBounds = new Rect();
    /**
     * Float copy of drawerBounds used for hit testing; touches inside it are never intercepted.
     */
    private final RectF touchArea = new RectF();

    /**
     * Last state reported by DrawerStateListener; starts as IDLE until the first change arrives.
     */
    @Nullable
    private State dragState = State.IDLE;

    // values are the drawer state codes passed to onDrawerStateChanged
    private enum State {
        IDLE(0),
        SETTLING(2),
        DRAGGING(1);

        private final int mValue;

        State(int value) {
            mValue = value;
        }

        /**
         * Maps a DrawerLayout state code back to its constant, e.g. 2 gives SETTLING; any code
         * other than 0, 1 or 2 throws IllegalArgumentException.
         */
        public static State get(int value) {
            for (State state : values()) {
                if (state.mValue == value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("value not found :" + value);
        }
    }

    public ExpandedDrawerLayout(Context context) {
        this(context, null);
    }

    public ExpandedDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new DrawerGestureListener());
        // With long press off, holding still before moving doesn't stop later moves from reaching
        // onScroll.
        gestureDetector.setIsLongpressEnabled(false);
        addDrawerListener(new DrawerStateListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View view = getAccountsView();
        // Computed only while the rect is still empty, so the strip is measured once and then
        // reused.
        if (drawerBounds.isEmpty()) {
            view.getGlobalVisibleRect(drawerBounds);
            drawerBounds.left = 0;
            drawerBounds.right = getDrawerWidth(getContext());
            touchArea.set(drawerBounds);
        }
        float x = TouchUtils.getX(ev, ev.getActionIndex());
        float y = TouchUtils.getY(ev, ev.getActionIndex());
        // The detector sees every event before the intercept decision, so it follows the whole
        // gesture even when nothing is intercepted.
        boolean gestureResult = gestureDetector.onTouchEvent(ev);
        boolean intercept = super.onInterceptTouchEvent(ev) && shouldIntercept(ev, gestureResult);
        // Touches inside the accounts strip go to the children whatever DrawerLayout decided.
        return !touchArea.contains(x, y) && intercept;
    }

    private boolean shouldIntercept(MotionEvent ev, boolean gestureResult) {
        // True when the left drawer shows at all, or when onScroll accepted the current move.
        return (isDrawerVisible(Gravity.LEFT) || isDrawerOpen(Gravity.LEFT)) || gestureResult;
    }

    /**
     * Looked up once by id and cached; stays null if no such child exists.
     */
    public View getAccountsView() {
        if (accountsView == null) {
            accountsView = findViewById(R.id.accounts_recycler);
        }
        return accountsView;
    }

    private class DrawerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Built once per listener from the catch distance in pixels and the configured angle in
         * radians.
         */
        private final TouchAngleTracker angleTracker = new TouchAngleTracker(
                getCatchDistance(),
                getDrawerAngle()
        );
        private final ScrollTargetFinder swipeHelper = new ScrollTargetFinder();

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 is the gesture's down event; passing it resets the tracker whenever a gesture
            // starts at another point.
            angleTracker.track(e1);
            // GestureDetector gives distanceX as previous x minus current x, so a negative value
            // means the finger moved toward larger x.
            boolean isScrollLeft = distanceX < 0;
            float x = TouchUtils.getX(e2, e2.getActionIndex());
            float y = TouchUtils.getY(e2, e2.getActionIndex());
            if (!angleTracker.isDirectionAccepted(x, y)) {
                return false;
            }
            // unlocked unless settling; while settling the lock mode follows the scroll direction
            if (ExpandedDrawerLayout.this.dragState != State.SETTLING) {
                // 0 is LOCK_MODE_UNLOCKED; in the else branch 2 is LOCK_MODE_LOCKED_OPEN and 1 is
                // LOCK_MODE_LOCKED_CLOSED.
                ExpandedDrawerLayout.this.setDrawerLockMode(0);
            } else {
                ExpandedDrawerLayout.this.setDrawerLockMode(isScrollLeft ? 2 : 1);
            }
            // True only when findScrollTarget reports no target for this point and delta and
            // distanceX is negative; e.g. distanceX -12 over a non-scrollable area returns true.
            return !swipeHelper.findScrollTarget(ExpandedDrawerLayout.this, false, (int) -distanceX, (int) x, (int) y)
                    && isScrollLeft;
        }

        /**
         * The configuration holds degrees; they are converted to radians to match Math.atan2 in
         * the tracker.
         */
        private double getDrawerAngle() {
            return Math.toRadians(
                    Locator.from(getContext().getApplicationContext()).locate(ConfigurationRepository.class).getConfiguration().getDrawerScrollAngle()
            );
        }

        private double getCatchDistance() {
            return getResources().getDimensionPixelSize(R.dimen.drawer_catch_distance);
        }
    }

    /**
     * Decides whether a move from the down point stays within maxAngle of horizontal; once the
     * finger has gone past the catch distance from that point, it refuses every later move until a
     * new down point is tracked.
     */
    private static class TouchAngleTracker {
        private final double squaredDistance;
        private final double maxAngle;
        private boolean thresholdReached;

        private double lastX;
        private double lastY;

        public TouchAngleTracker(double squaredDistance, double maxAngle) {
            // Squared here so isBeyondDistance can compare squared lengths without a square root;
            // e.g. a 20 px catch distance is stored as 400.
            this.squaredDistance = Math.pow(squaredDistance, 2);
            this.maxAngle = maxAngle;
        }

        public void track(MotionEvent motionEvent) {
            final float x = TouchUtils.getX(motionEvent, motionEvent.getActionIndex());
            final float y = TouchUtils.getY(motionEvent, motionEvent.getActionIndex());
            // Only a changed down point resets the latch; repeated calls with the same e1 during
            // one gesture keep it.
            if (lastX != x || lastY != y) {
                lastX = x;
                lastY = y;
                thresholdReached = false;
            }
        }

        public boolean isDirectionAccepted(final double currentX, final double currentY) {
            if (thresholdReached) {
                return false;
            }
            boolean isWithinAngle = isWithinAngle(currentX, currentY);
            // The move that first crosses the distance is still judged by its angle; only the
            // moves after it are refused.
            if (isBeyondDistance(currentX, currentY)) {
                thresholdReached = true;
            }
            return isWithinAngle;
        }

        private boolean isWithinAngle(final double currentX, final double currentY) {
            // Angle from horizontal of the vector from the down point, folded into 0 to pi/2; e.g.
            // dx 30 and dy 10 give about 0.32 rad, which is accepted if maxAngle is 30 degrees
            // (0.52 rad).
            double degree = Math.atan2(Math.abs(currentY - lastY), Math.abs(currentX - lastX));
            return degree < maxAngle;
        }

        private boolean isBeyondDistance(final double currentX, final double currentY) {
            return (Math.pow(currentX - lastX, 2) + Math.pow(currentY - lastY, 2)) > squaredDistance;
        }
    }

    /**
     * 0.7777778 of the display width, capped by nav_drawer_max_width; e.g. a 1080 px display gives
     * 840 px unless the cap is smaller.
     */
    public static int getDrawerWidth(Context c) {
        final Context appContext = c.getApplicationContext();
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = (int) (0.7777778f * display.getWidth());
        return Math.min(width, getMaxDrawerWidth(c));
    }

    private static int getMaxDrawerWidth(Context c) {
        Resources res = c.getResources();
        return res.getDimensionPixelSize(R.dimen.nav_drawer_max_width);
    }

    private class DrawerStateListener implements DrawerListener {

        @Override
        public void onDrawerStateChanged(int state) {
            // Stored for onScroll, which chooses the lock mode from it.
            dragState = State.get(state);
            log.d("onDrawerStateChanged: new State : " + dragState);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }
    }
}
