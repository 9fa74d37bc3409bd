// Stands in for androidx core-ktx (androidx.core.graphics Canvas extensions; not served by Maven
// Central): only withScale, which IconPulseDrawer calls.
package androidx.core.graphics

import android.graphics.Canvas

inline fun Canvas.withScale(
    x: Float = 1.0f,
    y: Float = 1.0f,
    pivotX: Float = 0.0f,
    pivotY: Float = 0.0f,
    block: Canvas.() -> Unit
) {
    val checkpoint = save()
    scale(x, y, pivotX, pivotY)
    try {
        block()
    } finally {
        restoreToCount(checkpoint)
    }
}
