/*
 * Greys out and fades the icon of an app that is blocked right now; other icons show as they are.
 */
package com.meltaro.wellbeing

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.ImageView

object AppIconStyle {
    fun setBlocked(icon: ImageView, blocked: Boolean) {
        icon.colorFilter = if (blocked) ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) else null
        icon.imageAlpha = if (blocked) 120 else 255
    }
}
