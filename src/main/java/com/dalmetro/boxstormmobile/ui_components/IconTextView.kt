/*
 * Compound view that inflates icon_text_view into itself and styles its icon and text from
 * IconTextView XML attributes once, at construction; later only the text changes, through setText.
 */
package com.dalmetro.boxstormmobile.ui_components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalmetro.boxstormmobile.R

class IconTextView constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val icon: ImageView
    private val text: TextView

    init {
        inflate(context, R.layout.icon_text_view, this)

        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.IconTextView)

        icon = findViewById(R.id.icon_text_view_icon)
        text = findViewById(R.id.icon_text_view_text)

        // Styling icon
        icon.setImageDrawable(styledAttrs.getDrawable(R.styleable.IconTextView_icon))
        // getInteger reads a raw integer, so iconWidth and iconHeight are pixel counts with no
        // density scaling; a missing attribute gives 16 px.
        icon.layoutParams.width = styledAttrs.getInteger(R.styleable.IconTextView_iconWidth, 16)
        icon.layoutParams.height = styledAttrs.getInteger(R.styleable.IconTextView_iconHeight, 16)
        icon.requestLayout()

        // Styling text
        text.hint = styledAttrs.getString(R.styleable.IconTextView_hint)
        text.text = styledAttrs.getString(R.styleable.IconTextView_text)
        // getDimensionPixelSize already converts units such as sp to pixels, so COMPLEX_UNIT_PX
        // keeps the size from being scaled twice.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, styledAttrs.getDimensionPixelSize(R.styleable.IconTextView_textSize, 16).toFloat())

        styledAttrs.recycle()
    }

    fun setText(text: String?) {
        this.text.text = text
    }
}
