/*
 * Animates a plate between a collapsed height and its full wrapped height. Subclasses supply the
 * content view, arrow, divider, hidden views and collapsed height. expand and collapse both go
 * through animateContent, which sets a height animation on the view while the arrow rotates and
 * the hidden views slide and fade. While one run is in progress, further calls are ignored. A lazy
 * id-to-view cache serves the subclasses' repeated lookups.
 */
package ru.pelraro.fragments.mailbox.plates

import android.content.Context
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import com.my.mail.R

abstract class AbstractPlate constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val interpolator = FastOutSlowInInterpolator()
    /**
     * Set when a run starts and cleared only in onAnimationEnd, so an expand or collapse during a
     * run is dropped.
     */
    private var animating = false

    /**
     * Target height of the content view at the end of collapse.
     */
    abstract val collapsedHeight: Int
    abstract val contentView: ViewGroup
    abstract val arrowView: View
    abstract val dividerView: View
    abstract val hiddenViews: Array<out View>

    /**
     * Shows the divider, brings the hidden views back to translation 0 at full alpha, and turns
     * the arrow by -180 degrees.
     */
    fun expand() {
        animateContent(createExpandAnimation(), View.VISIBLE, 0f, -180f)
    }

    /**
     * Hides the divider, shifts the hidden views up by the dimension offset and fades them out,
     * and turns the arrow back by 180 degrees.
     */
    fun collapse() {
        animateContent(createCollapseAnimation(), View.GONE, -1f * context.resources.getDimension(R.dimen.receipt_view_animation_offset_for_content), 180f)
    }

    private fun animateContent(animation: Animation, showDividerView: Int, hiddenViewsTranslateY: Float, arrowViewRotation: Float) {
        if (animating) {
            return
        }

        animating = true

        animation.apply {
            duration = ANIMATION_DURATION
            interpolator = this@AbstractPlate.interpolator
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    animating = false
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
        }

        // The divider switches at once. Only the content height and the hidden views are animated.
        dividerView.visibility = showDividerView
        animateArrow(hiddenViewsTranslateY)
        arrowView.animate()
                .rotationBy(arrowViewRotation)
                .setInterpolator(interpolator)
                .duration = ANIMATION_DURATION

        startAnimation(animation)
    }

    private fun createCollapseAnimation(): Animation {
        // Captured once, so each frame interpolates from the height at the start of the run. For
        // example, from 300 to 100 at t=0.5 it gives 300 - 100 = 200.
        val startHeight = contentView.measuredHeight
        return object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                contentView.layoutParams.height = startHeight - ((startHeight - collapsedHeight) * interpolatedTime).toInt()
                contentView.requestLayout()
            }
        }
    }

    private fun createExpandAnimation(): Animation {
        // 1073741823 is the largest size a MeasureSpec can carry
        contentView.measure(MeasureSpec.makeMeasureSpec(contentView.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1073741823, MeasureSpec.AT_MOST))
        // The current height is the start point, and the measured height is the natural height at
        // the current width. For example, from 100 to 400 at t=0.25 it gives 175.
        val startHeight = contentView.height
        val targetHeight = contentView.measuredHeight

        return object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // interpolatedTime stays within 0 to 1, so at the last frame the height goes back
                // to wrap content.
                contentView.layoutParams.height = if (interpolatedTime >= 1f) {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    ((targetHeight - startHeight) * interpolatedTime).toInt() + startHeight
                }
                contentView.requestLayout()
            }
        }
    }

    private fun animateArrow(translateY: Float) {
        // A negative offset means collapsing, so the views fade out. Zero fades them back in.
        val alpha = if (translateY < 0f) 0f else 1f
        hiddenViews.forEach {
            it.animate()
                    .translationY(translateY)
                    .alpha(alpha)
                    .setInterpolator(interpolator)
                    .duration = ANIMATION_DURATION
        }
    }

    /**
     * Keeps at most 10 characters and appends an ellipsis. For example, an 11-character amount
     * "12345678901" becomes "1234567890…".
     */
    protected fun truncate(amount: String): String {
        if (amount.length <= MAX_PRICE_LENGTH) {
            return amount
        }

        return amount.substring(0, MAX_PRICE_LENGTH) + "\u2026"
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Builds the map on first use and looks each id up once. A missing id throws on the non-null
     * assertion.
     */
    open fun findCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap<Int, View>()
        }

        return viewCache!!.getOrPut(id) {
            findViewById<View>(id)!!
        }
    }

    companion object {
        private const val MAX_PRICE_LENGTH = 10
        private const val ANIMATION_DURATION = 200L
    }

}
