/*
 * Two avatar sizes, each tied to a dimension resource and a checkbox drawable. Pixel size, radius
 * and a square icon are all derived from the dimension.
 */
package ru.pelraro.fragments.tutorial

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DimenRes
import android.support.annotation.DrawableRes
import com.my.mail.R

enum class AvatarsSize(@DimenRes private val sizeRes: Int, @DrawableRes private val iconRes: Int) {
    LARGE(R.dimen.mail_list_avatar_large, R.drawable.avatar_checkbox_large), SMALL(R.dimen.mail_list_avatar_small, R.drawable.avatar_checkbox_small);

    fun getSize(context: Context) = context.resources.getDimensionPixelSize(sizeRes)

    /**
     * Integer division drops the odd pixel, e.g. 41 px gives a radius of 20.
     */
    fun getRadius(context: Context) = getSize(context) / 2

    fun getIcon(context: Context): Drawable {
        val icon = context.resources.getDrawable(iconRes, null)
        // Twice the rounded radius, so a 41 px size yields a 40 px square icon.
        val radius = getRadius(context) * 2
        icon.setBounds(0, 0, radius, radius)
        return icon
    }
}
