package ru.pelraro.fragments.tutorial.state

import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.my.mail.R
import ru.pelraro.fragments.tutorial.AvatarParams
import kotlin.math.pow

class AvatarTouchListener(
        context: Context,
        private val tutorialHandler: EditModeTutorialFragment.TutorialCallback,
        private val params: AvatarParams,
        private val radius: Double
) : GestureTouchListener(context) {

    /**
     * Returns true for a press outside the avatar, so the rest of the touch comes here; only a tap
     * there finishes the tutorial. Taps on the avatar or the close button return false, so the
     * event still reaches the views below.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val isDispatched = super.onTouch(view, event)
        return when {
            !isDispatched -> false
            view.id == R.id.tutorial_close -> false
            isTouchInsideAvatar(event, params, radius) -> {
                tutorialHandler.onStepAdvanced()
                false
            }
            event.actionMasked == MotionEvent.ACTION_DOWN -> true
            else -> {
                tutorialHandler.onTutorialFinished()
                true
            }
        }
    }

    // The avatar location is its top-left corner, so the circle centre lies one radius further.
    private fun isTouchInsideAvatar(event: MotionEvent, params: AvatarParams, radius: Double): Boolean {
        val avatarLocation = params.location ?: return false
        // The comparison is strict, so a touch exactly on the rim counts as outside. With location
        // (100, 100) and radius 50, the centre is (150, 150) and a touch at (190, 150) is inside.
        return (event.x - avatarLocation.x - radius).pow(2) + (event.y - avatarLocation.y - radius).pow(2) < radius.pow(2)
    }
}
