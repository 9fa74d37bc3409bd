/*
 * Lets callers attach an Animator.AnimatorListener by passing lambdas for only the events they
 * need; events without a lambda do nothing. The listener is registered immediately and returned,
 * so the caller can later pass that same object to removeListener. Android also calls
 * onAnimationEnd after onAnimationCancel, so an onEnd action runs on cancel too.
 */
package ru.pelraro.fragments.tutorial

import android.animation.Animator

fun Animator.addOnEndListener(action: (animator: Animator) -> Unit) =
        addAnimatorListener(onEnd = action)


fun Animator.addOnStartListener(action: (animator: Animator) -> Unit) =
        addAnimatorListener(onStart = action)

fun Animator.addAnimatorListener(
        onEnd: ((animator: Animator) -> Unit)? = null,
        onStart: ((animator: Animator) -> Unit)? = null,
        onCancel: ((animator: Animator) -> Unit)? = null,
        onRepeat: ((animator: Animator) -> Unit)? = null
) : Animator.AnimatorListener {
    val listener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
            onRepeat?.invoke(animator)
        }

        override fun onAnimationEnd(animator: Animator) {
            onEnd?.invoke(animator)
        }

        override fun onAnimationCancel(animator: Animator) {
            onCancel?.invoke(animator)
        }

        override fun onAnimationStart(animator: Animator) {
            onStart?.invoke(animator)
        }

    }
    addListener(listener)
    return listener
}
