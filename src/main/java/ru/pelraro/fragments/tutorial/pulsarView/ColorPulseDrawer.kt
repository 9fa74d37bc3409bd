/*
 * Draws a coloured ring around an avatar that widens and fades in, then fades out, repeating while
 * the renderer is active. The radius animator starts the fade-in when it starts and the fade-out
 * when it ends, and the fade-out's end restarts it, so one pass lasts about 500 + 700 + 400 = 1600
 * ms. applyParams must run before start, because the radius animator copies scale and strokeWidth
 * when it is built.
 */
package ru.pelraro.fragments.tutorial.pulsarView

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.support.annotation.ColorInt
import android.view.animation.DecelerateInterpolator
import com.my.mail.R
import ru.pelraro.fragments.tutorial.AvatarParams
import ru.pelraro.fragments.tutorial.addOnEndListener
import ru.pelraro.fragments.tutorial.addOnStartListener

class ColorPulseDrawer(@ColorInt private val color: Int,
                               private val context: Context,
                               listener: PulsarListener?
                               ) : PulsarRenderer(listener) {

    companion object {
        private const val DISAPPEAR_TIME = 700L
        private const val APPEAR_TIME = 400L
        private const val DELAY = 500L
    }

    init {
        // Here alpha holds the border width in pixels, and applyParams adds it to the avatar
        // radius.
        alpha = context.resources.getDimensionPixelSize(R.dimen.pulsar_view_border)
    }

    override fun draw(canvas: Canvas) {
        // Fills a disc of radius offsetY with borderPaint, then draws the avatar-sized inner disc
        // of radius scale over it with clearPaint.
        canvas.drawCircle(currentRadius, maxRadius, offsetY, borderPaint)
        canvas.drawCircle(currentRadius, maxRadius, scale, clearPaint)
    }

    override fun start() {
        cancelAnimators()
        startAlphaAnimation()
    }

    private fun cancelAnimators() {
        val offsetYAnimator = ValueAnimator.ofFloat(scale, strokeWidth)
        offsetYAnimator.duration = DISAPPEAR_TIME
        offsetYAnimator.addUpdateListener {
            if (isActive) {
                offsetY = it.animatedValue as Float
                listener?.onPulse()
            }
        }
        // hideAnimator is read when this listener fires after the start delay, so it is the
        // fade-in animator that startAlphaAnimation has stored by then.
        offsetYAnimator.addOnStartListener {
            hideAnimator?.start()
        }
        offsetYAnimator.addOnEndListener {
            if (isActive) {
                pulseAnimator?.start()
            }
        }
        offsetYAnimator.startDelay = DELAY
        offsetYAnimator.start()
        showAnimator = offsetYAnimator
    }

    private fun startAlphaAnimation() {
        val showAnimator = ValueAnimator.ofInt(0, 100)
        showAnimator.duration = DISAPPEAR_TIME
        showAnimator.addUpdateListener {
            this.duration = it.animatedValue as Int
            borderPaint.alpha = this.duration
        }
        hideAnimator = showAnimator
        val hideAnimator = ValueAnimator.ofInt(100, 0)
        hideAnimator.duration = APPEAR_TIME
        hideAnimator.interpolator = DecelerateInterpolator()
        hideAnimator.addUpdateListener {
            duration = it.animatedValue as Int
            borderPaint.alpha = duration
            listener?.onPulse()
        }
        hideAnimator.addOnEndListener {
            if (isActive) {
                this.showAnimator?.start()
            }
        }
        pulseAnimator = hideAnimator
    }

    override fun applyParams(params: AvatarParams) {
        // Example: size 96 and border 8 give radius 48, centre (56, 56) and offsetX 112, and
        // offsetY grows from 48 to 56. An odd size loses half a pixel to the integer division.
        val radius = params.avatarsSize.getSize(context).div(2).toFloat()
        currentRadius = radius + alpha
        maxRadius = radius + alpha
        offsetX = 2.0f * alpha + (params.avatarsSize.getSize(context))
        strokeWidth = offsetX / 2.0f
        scale = radius
        borderPaint.color = color
        borderPaint.alpha = 0
    }
}
