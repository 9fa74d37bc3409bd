/*
 * Makes the tutorial view visible whenever the tap detector handles a touch, and returns the
 * detector's result, so only those touches are consumed.
 */
package ru.pelraro.fragments.tutorial.state

import android.content.Context
import android.view.MotionEvent
import android.view.View
import ru.pelraro.fragments.tutorial.TutorialPresenter.TutorialView

class StepAdvanceTouchListener(
        context: Context,
        private val callback: TutorialView?
) : GestureTouchListener(context) {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val isDispatched = super.onTouch(view, event)
        if (isDispatched) {
            callback?.setVisible(true)
        }
        return isDispatched
    }
}
