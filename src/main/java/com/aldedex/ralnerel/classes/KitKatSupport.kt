/*
 * Tints a progress bar's indeterminate spinner white, through the view's tint list on Lollipop and
 * newer and by tinting a wrapped drawable on older releases.
 */
package com.aldedex.ralnerel.classes

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.ProgressBar
import androidx.core.graphics.drawable.DrawableCompat

class KitKatSupport {
    @Suppress("unused")
    fun handleProgressTint(view: ProgressBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.indeterminateTintList =
                ColorStateList.valueOf(Color.parseColor("#ffffff"))
        } else {
            // Wrapping lets DrawableCompat tint older drawables, and the unwrapped result is set
            // back on the view.
            val wrapDrawable = DrawableCompat.wrap(view.indeterminateDrawable)
            DrawableCompat.setTint(wrapDrawable, Color.parseColor("#ffffff"))
            view.indeterminateDrawable = DrawableCompat.unwrap(wrapDrawable)
        }
    }
}
