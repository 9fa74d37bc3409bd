package ru.pelraro.uikit.actionbar;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Moves the toolbar view up out of sight and back. The content view stays where it is: the
 * toolbar lies over it.
 */
public class ActionBarHelperBase extends ActionBarHelper {

    static final int ANIMATION_DURATION = 200;

    @Nullable
    private final View mToolbar;
    private final Mode mMode;
    private boolean mVisible = true;

    ActionBarHelperBase(@Nullable View toolbar, Mode mode) {
        mToolbar = toolbar;
        mMode = mode == null ? Mode.FIXED : mode;
    }

    /**
     * @param container the content the toolbar lies over
     * @param toolbar   the view to move; without one the helper does nothing
     */
    public static ActionBarHelper create(View container, @Nullable View toolbar, Mode mode) {
        return new ActionBarHelperBase(toolbar, mode);
    }

    @Override
    public void update(boolean visible, boolean animate) {
        // A fixed toolbar never hides.
        if (!visible && mMode == Mode.FIXED) {
            return;
        }
        if (mToolbar == null || visible == mVisible) {
            return;
        }
        mVisible = visible;
        float translation = visible ? 0 : -mToolbar.getHeight();
        mToolbar.animate().cancel();
        if (animate) {
            mToolbar.animate().translationY(translation).setDuration(ANIMATION_DURATION).start();
        } else {
            mToolbar.setTranslationY(translation);
        }
    }

    @Override
    public void reset() {
        mVisible = true;
        if (mToolbar != null) {
            mToolbar.animate().cancel();
            mToolbar.setTranslationY(0);
        }
    }

    boolean isVisible() {
        return mVisible;
    }
}
