package ru.pelraro.uikit.actionbar;

import android.content.Context;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows and hides the toolbar of a screen. Scrolling content reports its moves to a
 * {@link ScrollEventHandler}, which tells the screen's {@link ActionBarListener}; the toolbar hides
 * only while every registered {@link VisibilityChecker} allows it.
 */
public abstract class ActionBarHelper {

    /**
     * How the toolbar behaves: always shown, or hidden while the content scrolls down.
     */
    public enum Mode {
        FIXED,
        HIDE_ON_SCROLL
    }

    /**
     * Shows or hides the toolbar; a request for the current state does nothing.
     */
    public abstract void update(boolean visible, boolean animate);

    /**
     * Brings the toolbar back to its shown place at once.
     */
    public abstract void reset();

    /**
     * Says whether the toolbar may hide now, e.g. not while the content is at its top.
     */
    public interface VisibilityChecker {
        boolean canHide();
    }

    /**
     * Keeps the checkers asked before the toolbar hides.
     */
    public interface Controller {
        void addVisibilityChecker(VisibilityChecker checker);

        void removeVisibilityChecker(VisibilityChecker checker);
    }

    /**
     * Told when the scroll asks to show or hide the toolbar; it keeps the checkers that decide
     * whether hiding is allowed.
     */
    public interface ActionBarListener extends Controller {
        void onVisibilityChanged(boolean visible);

        boolean canHide();
    }

    /**
     * A listener that keeps its own checkers: it lets the toolbar hide only when all of them do.
     * The screen keeps one instance, so the checkers outlive a rebuilt {@link ActionBarHelper}.
     */
    public static abstract class ActionBarCallbacks implements ActionBarListener {

        private final List<VisibilityChecker> mCheckers = new CopyOnWriteArrayList<>();

        @Override
        public void addVisibilityChecker(VisibilityChecker checker) {
            if (checker != null && !mCheckers.contains(checker)) {
                mCheckers.add(checker);
            }
        }

        @Override
        public void removeVisibilityChecker(VisibilityChecker checker) {
            mCheckers.remove(checker);
        }

        @Override
        public boolean canHide() {
            for (VisibilityChecker checker : mCheckers) {
                if (!checker.canHide()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Turns scroll steps into show/hide requests: the moves of one direction are summed, and once
     * they pass the touch slop the toolbar is asked to hide (scrolling down, dy > 0) or to show
     * (scrolling up). Turning round starts the sum again.
     */
    public static class ScrollEventHandler {

        private final ActionBarListener mListener;
        private final int mThreshold;
        private int mScrolled;

        public ScrollEventHandler(Context context, ActionBarListener listener) {
            this(listener, ViewConfiguration.get(context).getScaledTouchSlop());
        }

        ScrollEventHandler(ActionBarListener listener, int threshold) {
            mListener = listener;
            mThreshold = threshold;
        }

        public void handleScroll(int dy) {
            if (dy == 0) {
                return;
            }
            if (mScrolled != 0 && (dy > 0) != (mScrolled > 0)) {
                mScrolled = 0;
            }
            mScrolled += dy;
            if (Math.abs(mScrolled) < mThreshold) {
                return;
            }
            boolean visible = mScrolled < 0;
            mScrolled = 0;
            if (!visible && !mListener.canHide()) {
                return;
            }
            mListener.onVisibilityChanged(visible);
        }
    }
}
