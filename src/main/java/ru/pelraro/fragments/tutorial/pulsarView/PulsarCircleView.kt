/*
 * Hosts one pulse renderer, sizes itself from that renderer and redraws each time the renderer
 * reports a pulse. Each call to startAnimation replaces the renderer with a new one.
 */
package ru.pelraro.fragments.tutorial.pulsarView

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import ru.pelraro.fragments.tutorial.AvatarParams

class PulsarCircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                  defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), PulsarListener {

    private var pulsarDrawer: PulsarRenderer? = null

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        pulsarDrawer?.let {
            // offsetX is the renderer's full width, so the view measures as an offsetX square
            // whatever the parent's constraints are.
            val size = View.MeasureSpec.getSize(it.offsetX.toInt())
            setMeasuredDimension(size, size)
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        pulsarDrawer?.draw(canvas)
    }

    override fun onPulse() {
        invalidate()
    }

    fun startAnimation(animationType: PulsarAnimationType, params: AvatarParams) {
        val drawer = animationType.createDrawer(this, context)
        // Params are applied before start because the animators copy sizes when they are built.
        // The layout pass runs after this method returns, by which time pulsarDrawer is assigned.
        drawer.applyParams(params)
        requestLayout()
        drawer.start()
        this.pulsarDrawer = drawer
    }

    fun setPulseActive(active: Boolean) {
        pulsarDrawer?.setActive(active)
    }
}
