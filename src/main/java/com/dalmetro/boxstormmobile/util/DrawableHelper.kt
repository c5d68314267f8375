package com.dalmetro.boxstormmobile.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Builds a tinted copy of a drawable resource. The builder is changed in place, so the last colour set before
 * tint() is the one used.
 */
class DrawableHelper private constructor(private val context: Context) {
    @DrawableRes private var drawableRes = 0
    @ColorRes private var colorRes = 0
    private var drawable: Drawable? = null

    companion object {
        fun withContext(context: Context) = DrawableHelper(context)
    }

    fun withDrawable(@DrawableRes drawableRes: Int) = apply { this.drawableRes = drawableRes }

    fun withColor(@ColorRes colorRes: Int) = apply { this.colorRes = colorRes }

    fun tint() = apply {
        drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes)!!.mutate()).also {
            DrawableCompat.setTint(it, ContextCompat.getColor(context, colorRes))
        }
    }

    fun get(): Drawable = drawable ?: tint().drawable!!
}
