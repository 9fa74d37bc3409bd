/*
 * Chooses which pulse renderer a PulsarCircleView builds. Each subtype's createDrawer returns a
 * new drawer bound to the given listener: either the growing icon, or a ring in the colour that
 * the subtype holds.
 */
package ru.pelraro.fragments.tutorial.pulsarView

import android.content.Context
import android.support.annotation.ColorInt

sealed class PulsarAnimationType {

    class IconAnimationType : PulsarAnimationType() {

        override fun createDrawer(listener: PulsarListener, context: Context): PulsarRenderer {
            return IconPulseDrawer(context, listener)
        }
    }

    class CircleColorAnimationType(@ColorInt private val color: Int) : PulsarAnimationType() {

        override fun createDrawer(listener: PulsarListener, context: Context): PulsarRenderer {
            return ColorPulseDrawer(color, context, listener)
        }
    }

    abstract fun createDrawer(listener: PulsarListener, context: Context): PulsarRenderer
}
