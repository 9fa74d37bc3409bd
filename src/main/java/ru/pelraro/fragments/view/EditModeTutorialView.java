package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.pelraro.fragments.tutorial.AvatarParams;
import ru.pelraro.fragments.tutorial.pulsarView.PulsarAnimationType;
import ru.pelraro.fragments.tutorial.pulsarView.PulsarCircleView;
import ru.pelraro.fragments.tutorial.state.AvatarTouchListener;
import ru.pelraro.fragments.tutorial.state.EditModeTutorialFragment;

/**
 * Full-screen layer of the edit mode tutorial: a tap on the avatar advances the tutorial, a tap
 * elsewhere finishes it. The avatar may be marked with a pulsing highlight.
 */
public class EditModeTutorialView extends FrameLayout {

    @Nullable
    private EditModeTutorialFragment.TutorialCallback mTutorialCallback;
    @Nullable
    private PulsarCircleView mPulsarView;

    public EditModeTutorialView(Context context) {
        this(context, null);
    }

    public EditModeTutorialView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTutorialCallback(EditModeTutorialFragment.TutorialCallback callback) {
        mTutorialCallback = callback;
    }

    /**
     * Touches are checked against the avatar's circle; without a callback the view only shows the
     * highlight.
     */
    public void setAvatarParams(AvatarParams params, boolean addPulsar) {
        if (mTutorialCallback != null) {
            setOnTouchListener(new AvatarTouchListener(getContext(), mTutorialCallback, params,
                    params.getAvatarsSize().getRadius(getContext())));
        }
        Point location = params.getLocation();
        if (!addPulsar || location == null) {
            return;
        }
        if (mPulsarView == null) {
            mPulsarView = new PulsarCircleView(getContext());
            addView(mPulsarView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mPulsarView.setTranslationX(location.x);
        mPulsarView.setTranslationY(location.y);
        mPulsarView.startAnimation(new PulsarAnimationType.IconAnimationType(), params);
    }
}
