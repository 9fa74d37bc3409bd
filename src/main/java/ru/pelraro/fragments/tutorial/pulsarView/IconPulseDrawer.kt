/*
 * Draws an avatar icon that grows from its centre while fading in, then fades out, repeating while
 * the renderer is active. The scale animator runs offsetY from 0 to 1 after a 500 ms delay. It
 * starts the fade-in to alpha 230 when it starts and the fade-out when it ends. Only the
 * fade-out's end checks isActive before it restarts the scale animator. draw uses offsetY as the
 * canvas scale and duration as the icon alpha.
 */
package ru.pelraro.fragments.tutorial.pulsarView

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.animation.DecelerateInterpolator
import androidx.core.graphics.withScale
import ru.pelraro.fragments.tutorial.AvatarParams
import ru.pelraro.fragments.tutorial.addOnEndListener
import ru.pelraro.fragments.tutorial.addOnStartListener

class IconPulseDrawer(private val context: Context, listener: PulsarListener?) : PulsarRenderer(listener) {

    companion object {
        private const val DISAPPEAR_TIME = 700L
        private const val APPEAR_TIME = 400L
        private const val DELAY = 500L
        private const val PULSAR_ALPHA = 230
    }

    private var icon: Drawable? = null

    override fun draw(canvas: Canvas) {
        val scaleX = offsetY
        val scaleY = offsetY
        val pivotX = currentRadius
        val pivotY = maxRadius
        // Scaling about the centre (currentRadius, maxRadius) makes the icon grow outward from the
        // middle rather than from the top-left corner.
        canvas.withScale(scaleX, scaleY, pivotX, pivotY) {
            icon?.alpha = duration
            icon?.draw(this)
        }
    }

    override fun start() {
        cancelAnimators()
        startFadeAnimation()
    }

    private fun cancelAnimators() {
        val shownAnimation = ValueAnimator.ofFloat(0f, 1f)
        shownAnimation.duration = DISAPPEAR_TIME
        // This update does not check isActive, so the scale keeps changing until the running pass
        // ends.
        shownAnimation.addUpdateListener {
            offsetY = it.animatedValue as Float
            listener?.onPulse()
        }
        shownAnimation.addOnStartListener {
            hideAnimator?.start()
        }
        shownAnimation.addOnEndListener {
            pulseAnimator?.start()
        }
        shownAnimation.startDelay = DELAY
        shownAnimation.start()
        showAnimator = shownAnimation
    }

    private fun startFadeAnimation() {
        val alphaAnimation = ValueAnimator.ofInt(0, PULSAR_ALPHA)
        alphaAnimation.duration = DISAPPEAR_TIME
        alphaAnimation.addUpdateListener {
            this.duration = it.animatedValue as Int
            // borderPaint is not drawn by this renderer; the icon takes its alpha from duration in
            // draw.
            borderPaint.alpha = this.duration
        }
        hideAnimator = alphaAnimation
        val hideAnimator = ValueAnimator.ofInt(PULSAR_ALPHA, 0)
        hideAnimator.duration = APPEAR_TIME
        hideAnimator.interpolator = DecelerateInterpolator()
        hideAnimator.addUpdateListener {
            duration = it.animatedValue as Int
            borderPaint.alpha = duration
            listener?.onPulse()
        }
        hideAnimator.addOnEndListener {
            if (isActive) {
                showAnimator?.start()
            }
        }
        pulseAnimator = hideAnimator
    }

    override fun applyParams(params: AvatarParams) {
        val avatarSize = params.avatarsSize.getSize(context).toFloat()
        // Example: size 96 puts the centre at (48, 48) and makes offsetX, and so the view, 96
        // pixels wide.
        val radius = (params.avatarsSize.getSize(context) / 2).toFloat()
        currentRadius = radius
        maxRadius = radius

        offsetX = avatarSize
        strokeWidth = offsetX / 2.0f
        scale = radius
        icon = params.avatarsSize.getIcon(context)
    }

    override fun setActive(active: Boolean) {
        // Hides the icon at once; the next draw sets its alpha from duration again.
        icon?.alpha = 0
        super.setActive(active)
    }
}
