/*
 * Claims every down and every single tap-up, so the detector treats the gesture as handled from
 * its first event.
 */
package ru.pelraro.fragments.tutorial.state

import android.view.GestureDetector
import android.view.MotionEvent

class TapGestureListener : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }
}
