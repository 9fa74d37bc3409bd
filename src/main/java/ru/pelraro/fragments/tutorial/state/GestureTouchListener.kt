/*
 * Sends each touch to a GestureDetector backed by TapGestureListener and returns whether the
 * detector handled it, which subclasses use to decide what to do next.
 */
package ru.pelraro.fragments.tutorial.state

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class GestureTouchListener(context: Context) : View.OnTouchListener {

    private val gestureDetector: GestureDetector = GestureDetector(context, TapGestureListener())

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }
}
