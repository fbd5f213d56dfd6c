/*
 * Draws the wrapped button icon shifted vertically so its centre matches the centre of the text
 * line.
 */
package tech.milevel.vpn

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.widget.Button

/**
 * Иконка кнопки, сдвинутая по вертикали так, чтобы её центр совпал с центром строки текста
 * (базовая линия кнопки плюс центр [glyph]), а не с центром области под иконку.
 */
internal class ButtonIconDrawable(dr: Drawable, private val button: Button, private val glyph: Rect) :
    DrawableWrapper(dr) {
    override fun draw(canvas: Canvas) {
        val iTop = button.compoundPaddingTop
        val iH = button.height - iTop - button.compoundPaddingBottom
        // For example, padding 10 and 10 with height 60 gives iH 40, and a 20-pixel icon at top 0
        // gives 30; a baseline of 40 with glyph -14..0 gives 33, so the icon moves 3 down.
        val iconCy = iTop + (iH - bounds.height()) / 2 + bounds.exactCenterY()
        val txtCy = button.baseline + glyph.exactCenterY()
        // Restoring the saved state keeps the shift out of later drawing.
        val sc = canvas.save()
        canvas.translate(0f, txtCy - iconCy)
        super.draw(canvas)
        canvas.restoreToCount(sc)
    }
}
