/*
 * Lays out children in an inner RelativeLayout shifted down by the arrow height. Behind them it
 * draws a filled plate whose top edge has a triangular arrow, plus a divider line along that edge.
 * onMeasure rebuilds the outline only when the measured size changes, and onDraw paints it.
 */
package ru.pelraro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.my.mail.R

class TutorialPlateView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private val backgroundPaint: Paint = Paint()
    private val dividerPaint: Paint = Paint()
    /**
     * Used both as the arrow's height and as half its base width.
     */
    private val arrowSize: Float
    /**
     * X coordinate of the arrow's tip.
     */
    private val leftOffset: Float
    private val arrowPath = Path()
    /**
     * Start at zero, so the first non-zero measure builds the path.
     */
    private var lastWidth: Float = 0.toFloat()
    private var lastHeight: Float = 0.toFloat()
    /**
     * Stays empty until the first measure, so until then onDraw draws no divider lines.
     */
    private var arrowPoints = arrayOf<PointF>()

    private val contentLayout: RelativeLayout

    init {
        // A ViewGroup skips onDraw by default; without this call neither the plate nor the lines
        // would appear.
        setWillNotDraw(false)
        backgroundPaint.color = resources.getColor(R.color.select_category_plate_bg)
        dividerPaint.color = resources.getColor(R.color.preference_divider_color)
        dividerPaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.divider_primary).toFloat()
        arrowSize = resources.getDimensionPixelSize(R.dimen.tutorial_arrow_size).toFloat()
        leftOffset = resources.getDimensionPixelSize(R.dimen.tutorial_left_offset).toFloat()

        val contentLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // The top margin equals arrowSize, so content starts below the band that holds the
            // arrow.
            topMargin = arrowSize.toInt()
        }

        contentLayout = RelativeLayout(context).apply {
            layoutParams = contentLayoutParams
        }

        // Calls super because the override below would otherwise add contentLayout into itself.
        super.addView(contentLayout, contentLayoutParams)
    }

    /**
     * Layout inflation adds XML children through this two-argument overload, so they land in
     * contentLayout; other addView overloads are not redirected.
     */
    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        contentLayout.addView(child, params)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val newWidth = measuredWidth.toFloat()
        val newHeight = measuredHeight.toFloat()
        // The size is unchanged, so the cached path and points are still valid.
        if (newWidth == lastWidth && newHeight == lastHeight) {
            return
        }
        lastWidth = newWidth
        lastHeight = newHeight
        // Example with arrowSize 10, leftOffset 40, width 200 and height 100: the outline runs
        // (0,10), (30,10), (40,0), (50,10), (200,10), (200,100), (0,100) and closes.
        arrowPath.reset()
        arrowPath.moveTo(0f, arrowSize)
        arrowPath.lineTo(leftOffset - arrowSize, arrowSize)
        arrowPath.lineTo(leftOffset, 0f)
        arrowPath.lineTo(leftOffset + arrowSize, arrowSize)
        arrowPath.lineTo(lastWidth, arrowSize)
        arrowPath.lineTo(lastWidth, lastHeight)
        arrowPath.lineTo(0f, lastHeight)
        arrowPath.close()
        // These are the same five top-edge points as the path, so the divider follows the top edge
        // and both sides of the arrow, but not the bottom or side edges.
        arrowPoints = arrayOf(PointF(0f, arrowSize),
                PointF(leftOffset - arrowSize, arrowSize),
                PointF(leftOffset, 0f),
                PointF(leftOffset + arrowSize, arrowSize),
                PointF(lastWidth, arrowSize))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(arrowPath, backgroundPaint)
        // A range of 0..size-2 gives size-1 segments: 4 lines for 5 points, and none when the
        // array is empty.
        for (i in 0..arrowPoints.size - 2) {
            canvas.drawLine(arrowPoints[i].x, arrowPoints[i].y, arrowPoints[i + 1].x, arrowPoints[i + 1].y, dividerPaint)
        }
    }
}
